package i2;

import java.io.Serializable;

/** The failed outcome of a Result: it boxes the caught Throwable (Kotlin Result.Failure). */
public final class c_2 implements Serializable {
    public final Throwable exception;

    public c_2(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "Failure(" + this.exception + ")";
    }
}
