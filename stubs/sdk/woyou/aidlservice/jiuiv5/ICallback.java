package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

/**
 * Stand-in for the Sunmi printer service's ICallback binder interface (the real one ships with the
 * app): the callers here pass none, so it has no calls.
 */
public interface ICallback extends IInterface {
}
