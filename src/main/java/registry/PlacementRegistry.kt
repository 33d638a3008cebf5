/*
 * Exposes the TRPlacement entries of JsonConfig.registry, filtered anew on every read.
 */
package registry

import com.minolin.tapsdk.models.TRPlacement

object PlacementRegistry {
    /**
     * The placements the orchestrator reported ready, read from [JsonConfig.registry].
     */
    val placements: List<TRPlacement>
        get() = JsonConfig.registry.filterIsInstance<TRPlacement>()
}
