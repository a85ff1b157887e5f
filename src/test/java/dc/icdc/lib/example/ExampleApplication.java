/*
 * Wires the example application: a RedisTemplate with string keys and JSON values, and a
 * RedisHelper built on it with a time to live read from configuration. The library's own beans
 * come from the two enable annotations, and ItemController uses all of them.
 */
package dc.icdc.lib.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import dc.icdc.lib.common.config.EnableCommonLib;
import dc.icdc.lib.common.helper.RedisHelper;
import dc.icdc.lib.hi.config.EnableHostIntegrationLib;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Example caller of the library: turns on both parts and serves items through ItemController.
 * Started by "mvn spring-boot:test-run".
 */
@SpringBootApplication
@EnableCommonLib
@EnableHostIntegrationLib
@EnableScheduling
public class ExampleApplication {

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  @Bean
  public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
    // Spring initialises this bean itself, so unlike a template built by hand it needs no explicit
    // afterPropertiesSet call.
    RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
    redisTemplate.setConnectionFactory(connectionFactory);
    // String keys and hash fields keep names such as "items" and "item" and ids such as "1"
    // readable in Redis.
    redisTemplate.setKeySerializer(RedisSerializer.string());
    redisTemplate.setHashKeySerializer(RedisSerializer.string());
    // Values and hash values are JSON, which is why callers turn hash entries back into Item with
    // ObjectMapper.
    redisTemplate.setValueSerializer(RedisSerializer.json());
    redisTemplate.setHashValueSerializer(RedisSerializer.json());
    return redisTemplate;
  }

  @Bean
  public RedisHelper redisHelper(RedisTemplate<String, Object> redisTemplate,
      ObjectMapper objectMapper, @Value("${example.cache-time-to-live-seconds}") Integer timeToLive) {
    // The time to live comes from example.cache-time-to-live-seconds, which must resolve for the
    // context to start.
    return new RedisHelper(redisTemplate, objectMapper, timeToLive);
  }
}
