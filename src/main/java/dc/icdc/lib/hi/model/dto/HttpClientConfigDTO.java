/*
 * Holds an HTTP client's connection-pool size and timeouts; each int is zero until set.
 */
package dc.icdc.lib.hi.model.dto;

import lombok.Data;

@Data
public class HttpClientConfigDTO {
    private int connectionPool;
    private int connectionTimeoutMillis;
    private int responseTimeoutMillis;
    private int readTimeoutMillis;
    private int writeTimeoutMillis;
}
