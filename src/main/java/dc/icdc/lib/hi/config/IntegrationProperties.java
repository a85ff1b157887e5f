/*
 * Binds the common.hi properties into raw per-service maps. After binding, it converts each map
 * into a HostIntegrationConfigDTO kept under its service name, which the helper looks up.
 */
package dc.icdc.lib.hi.config;

import dc.icdc.lib.hi.model.dto.HostIntegrationConfigDTO;
import dc.icdc.lib.hi.model.dto.HttpClientConfigDTO;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.modelmapper.ModelMapper;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "common.hi")
public class IntegrationProperties {

    private final static ModelMapper modelMapper = new ModelMapper();

    private Map<String, Map<String,Object>> integrations;
    /**
     * Filled only by init. A service name missing from the configuration gets null from
     * getIntegration.
     */
    private Map<String, HostIntegrationConfigDTO> integrationMap = new HashMap<>();
    private HttpClientConfigDTO httpclient;

    public HostIntegrationConfigDTO getIntegration(String serviceName){
        return integrationMap.get(serviceName);
    }

    /**
     * Runs after property binding, so integrations already holds the bound common.hi.integrations
     * entries when it is read.
     */
    @PostConstruct
    public void init(){
        integrations.forEach( (key, map) -> {
            integrationMap.put(key, modelMapper.map(map, HostIntegrationConfigDTO.class));
        });
    }
}
