/*
 * Exception raised by the host integration helper. It adds the name of the called service to the
 * code, message, details and HTTP status that BaseException holds. The two constructors differ
 * only by a cause.
 */
package dc.icdc.lib.hi.exception;

import dc.icdc.lib.common.exception.BaseException;

import java.io.Serializable;
import java.util.List;

import org.springframework.http.HttpStatus;

public class HostException extends BaseException {

    private String serviceName;

    public HostException(String serviceName, String code, String message, List<Serializable> details, HttpStatus httpStatus, Throwable cause){
        super(code, message, details, httpStatus, cause);
        this.serviceName = serviceName;
    }

    public HostException(String serviceName, String code, String message, List<Serializable> details, HttpStatus httpStatus){
        super(code, message, details, httpStatus);
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
