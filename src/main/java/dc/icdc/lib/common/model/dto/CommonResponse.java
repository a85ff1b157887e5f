package dc.icdc.lib.common.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpStatus;

/**
 * Uniform response body: data on success, or a code, a message and optional details on failure.
 * The HTTP status is not written to JSON; a null status means 200.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommonResponse<T> {

  private T data;
  private String code;
  private String message;
  private List<Serializable> details;
  @JsonIgnore
  private HttpStatus httpStatus;

  /**
   * Code, message, details and status stay null, so NON_NULL writes only "data" and the response
   * takes status 200.
   */
  public static <T> CommonResponse<T> success(T data) {
    return new CommonResponse<>(data, null, null, null, null);
  }

  public static <T> CommonResponse<T> failure(String code, String message) {
    return failure(code, message, null);
  }

  /**
   * Status stays null here, so a failure built by this method reports 200 unless the caller sets
   * another status.
   */
  public static <T> CommonResponse<T> failure(String code, String message,
      List<Serializable> details) {
    return new CommonResponse<>(null, code, message, details, null);
  }
}
