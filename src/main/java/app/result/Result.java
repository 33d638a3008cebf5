package app.result;

/**
 * Closed set of outcomes, each with a shared INSTANCE. The constructors are public, so test with
 * instanceof rather than identity.
 */
public abstract class Result {

    public Result() {
    }

    public static final class Success extends Result {
        public static final Result.Success INSTANCE = new Result.Success();

        public Success() {
            super();
        }
    }

    public static final class Failure extends Result {
        public static final Result.Failure INSTANCE = new Result.Failure();

        public Failure() {
            super();
        }
    }

    public static final class Cancelled extends Result {
        public static final Result.Cancelled INSTANCE = new Result.Cancelled();

        public Cancelled() {
            super();
        }
    }
}
