package lockrequest;

import android.content.Intent;

/**
 * What the verify screen needs: the lock type to ask for (1 pattern, 2 PIN), the locked package
 * and an optional page to open after a successful unlock.
 */
public class LockIntentParams {
    public int pwdType;
    public Intent nextPageIntent;
    public String pkgName;
}
