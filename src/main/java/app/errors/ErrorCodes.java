/*
 * Translates an internal index from 1 to 20 into a numeric public error code and an English
 * description, and joins the two into one display string. getErrorCode and getErrorDescription are
 * parallel chains of equality checks keyed by the same index, and formatMessage passes its one
 * argument to both. Codes fall into blocks 1000–1004, 2000–2001, 3000, 4000 and 6000–6010, so a
 * code cannot be computed from its index by arithmetic. No state is held between calls.
 */
package app.errors;

public final class ErrorCodes {

    /**
     * Concatenation evaluates getErrorCode first, so an index outside 1..20 throws there before
     * any description is looked up. For index 1 the result is "[Error code 1000] Invalid API
     * token"; for index 10 it is "[Error code 6000] Not initialized".
     */
    public static final String formatMessage(int i) {
        return "[Error code " + getErrorCode(i) + "] " + getErrorDescription(i);
    }

    /**
     * Maps index 1..20 to a public code. Any other index throws NullPointerException. Indices must
     * stay aligned with getErrorDescription, so add or reorder entries in both at once.
     */
    public static int getErrorCode(int i) {
        if (i == 1) {
            return 1000;
        }
        if (i == 2) {
            return 1001;
        }
        if (i == 3) {
            return 1002;
        }
        if (i == 4) {
            return 1003;
        }
        if (i == 5) {
            return 1004;
        }
        if (i == 6) {
            return 2000;
        }
        if (i == 7) {
            return 2001;
        }
        if (i == 8) {
            return 3000;
        }
        if (i == 9) {
            return 4000;
        }
        if (i == 10) {
            return 6000;
        }
        if (i == 11) {
            return 6001;
        }
        if (i == 12) {
            return 6002;
        }
        if (i == 13) {
            return 6003;
        }
        if (i == 14) {
            return 6004;
        }
        if (i == 15) {
            return 6005;
        }
        if (i == 16) {
            return 6006;
        }
        if (i == 17) {
            return 6007;
        }
        if (i == 18) {
            return 6008;
        }
        if (i == 19) {
            return 6009;
        }
        if (i == 20) {
            return 6010;
        }
        throw new NullPointerException();
    }

    /**
     * Returns the text paired with the same index in getErrorCode, so index 14 yields code 6004
     * with "Unable to decode TRError JSON". It accepts the same 1..20 range and has no fallback
     * text.
     */
    public static String getErrorDescription(int i) {
        if (i == 1) {
            return "Invalid API token";
        }
        if (i == 2) {
            return "Missing user identifier";
        }
        if (i == 3) {
            return "Service unavailable";
        }
        if (i == 4) {
            return "Missing header";
        }
        if (i == 5) {
            return "Network timeout";
        }
        if (i == 6) {
            return "Missing required tag";
        }
        if (i == 7) {
            return "There is no content available for this placement";
        }
        if (i == 8) {
            return "Missing attribute";
        }
        if (i == 9) {
            return "Invalid reward identifiers";
        }
        if (i == 10) {
            return "Not initialized";
        }
        if (i == 11) {
            return "Missing API token";
        }
        if (i == 12) {
            return "Unable to present UI";
        }
        if (i == 13) {
            return "Unable to create UI";
        }
        if (i == 14) {
            return "Unable to decode TRError JSON";
        }
        if (i == 15) {
            return "Reward delegate was de-allocated or not set";
        }
        if (i == 16) {
            return "Bad or missing custom parameters";
        }
        if (i == 17) {
            return "Missing application context";
        }
        if (i == 18) {
            return "Missing placement tag";
        }
        if (i == 19) {
            return "Missing content callback";
        }
        if (i == 20) {
            return "SDK not ready";
        }
        // Out-of-range indices, including 0 and negatives, end here with the same exception type
        // as getErrorCode, so the exception type alone does not tell a caller which lookup failed.
        throw new NullPointerException();
    }
}
