/*
 * Checked exception that carries an integer status next to its message or cause. Each constructor
 * stores the given status, setStatus can replace it afterwards, and getStatus reads it back.
 */
package com.priralio.onetouch.framework.message;

public class MessageException  extends Exception {

    private static final long serialVersionUID = 3180098513498657529L;

    private static final String TAG = MessageException.class.getSimpleName();
    
    /**
     * Set by either constructor or by setStatus.
     */
    private int status = -1;

    
    public MessageException(String e, int status) {
        super(e);
        this.status = status;
    }

    public MessageException(Throwable e, int status) {
        super(e);
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
