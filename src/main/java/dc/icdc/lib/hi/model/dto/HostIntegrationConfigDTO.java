package dc.icdc.lib.hi.model.dto;

import java.util.Map;

import lombok.Data;

/**
 * Typed config of one service under common.hi.integrations; ModelMapper fills it from the bound
 * map, so its keys must match these property names.
 */
@Data
public class HostIntegrationConfigDTO {
    private String uri;
    /**
     * Extra attempts after the first one. With retry 2, a 503 gives three requests in the tests.
     */
    private int retry;
    private int retryIntervalMillis;
    private Parameters parameters;

    @Data
    public static class Parameters {
        private String httpMethod;
        private Map<String, Object> httpHeaders;
    }
}
