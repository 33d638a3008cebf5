/*
 * Represents an outcome as one of three data-less subclasses: Success, Failure or Cancelled. Each
 * has a shared INSTANCE, but the public constructors allow other instances, so identity with
 * INSTANCE holds only where INSTANCE was used.
 */
package app.result;

public abstract class Result {

    public Result() {
    }

    public static final class Success extends Result {
        public static final Success INSTANCE = new Success();

        public Success() {
        }
    }

    public static final class Failure extends Result {
        public static final Failure INSTANCE = new Failure();

        public Failure() {
        }
    }

    public static final class Cancelled extends Result {
        public static final Cancelled INSTANCE = new Cancelled();

        public Cancelled() {
        }
    }
}
