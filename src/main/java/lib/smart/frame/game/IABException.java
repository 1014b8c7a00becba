/*
 * Checked exception that wraps an IABResult. Every constructor ends in the (IABResult, Exception)
 * one, so the exception message is always the result's formatted message.
 */
package lib.smart.frame.game;

class IABException extends Exception {

    IABResult m_Result;

    public IABException(IABResult r) {
        this(r, null);
    }
    public IABException(int response, String message) {
        this(new IABResult(response, message));
    }
    public IABException(IABResult r, Exception cause) {
        super(r.getMessage(), cause);
        m_Result = r;
    }
    public IABException(int response, String message, Exception cause) {
        this(new IABResult(response, message), cause);
    }

    public IABResult getResult() { return m_Result; }
}
