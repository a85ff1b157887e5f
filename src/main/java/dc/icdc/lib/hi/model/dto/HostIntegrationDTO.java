/*
 * Groups the parts of an HTTP request (a body of type I, headers, query and path values, paging)
 * with a service name; Lombok generates accessors and a builder.
 */
package dc.icdc.lib.hi.model.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpHeaders;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostIntegrationDTO<I, O> {
    private String serviceName;
    private I requestBody;
    private HttpHeaders headers;
    private Map<String, String> queryParams;
    private Map<String, Object> pathVariables;
    private Pageable pageable;
    /**
     * Keeps the full generic type O, which a plain Class object cannot express.
     */
    private ParameterizedTypeReference<O> reference;
}
