/*
 * Pairs a service name with a request body of any type I, built through Lombok.
 */
package dc.icdc.lib.hi.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RequestDTO<I> {
    private String serviceName;
    private I requestBody;
}
