// Stand-in for androidx.activity's ActivityResult (served only as an AAR): the result code of an
// activity started for a result.
package androidx.activity.result;

public final class ActivityResult {
    private final int resultCode;

    /**
     * Unlike androidx's class, no returned Intent is kept.
     */
    public ActivityResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
