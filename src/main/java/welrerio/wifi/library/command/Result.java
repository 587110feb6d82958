/*
 * Holds either a value or an error code with a message: errorCode -99 marks that no value is set,
 * setValue sets it to 0, setErrorMessage returns it to -99, and setError stores any chosen code.
 */
package welrerio.wifi.library.command;

public class Result<T> {
    private int errorCode = -99;
    private String errorMessage = "";
    private T value;
    public Result() {
        errorCode = -99;
        errorMessage = "No error message";
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setError(int errorCode, String errorMessage) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public void setValue(T value){
        this.value = value;
        this.errorCode = 0;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        this.errorCode = -99;
    }

    public int getErrorCode(){
        return this.errorCode;
    }

    public T getValue() {
        return value;
    }
}
