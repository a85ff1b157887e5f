/*
 * Caches lists and hash entries in Redis through a RedisTemplate, and converts cached list
 * elements back to a requested class with the ObjectMapper. Every list method first pings Redis
 * over a new connection and quietly does nothing, or returns an empty list, when Redis is
 * unreachable. When a list key is absent, push, update and delete skip their change and cache the
 * list from the caller's database supplier instead. A scheduled check records outages and deletes
 * every key once Redis returns. The hash methods skip the ping.
 */
package dc.icdc.lib.common.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.RedisSystemException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;

public class RedisHelper {

  private static final Logger log = LoggerFactory.getLogger(RedisHelper.class);
  private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
  /**
   * Expiry in seconds. It is reapplied after each list save, each push and each hash save, so
   * every write restarts the countdown.
   */
  private final Integer timeToLive;
  private final RedisTemplate<String, Object> redisTemplate;
  private final ObjectMapper objectMapper;
  /**
   * Set and cleared only by the scheduled check. It remembers an outage between runs, so recovery
   * triggers exactly one flush.
   */
  private boolean isRedisDown = false;

  public RedisHelper(RedisTemplate<String, Object> redisTemplate, ObjectMapper objectMapper, Integer timeToLive) {
    this.redisTemplate = redisTemplate;
    this.objectMapper = objectMapper;
    this.timeToLive = timeToLive;
  }

  /**
   * Runs every 60 seconds, measured from start to start, when scheduling is enabled for this
   * instance.
   */
  @Scheduled(fixedRate = 60000)
  public void checkRedisConnection() {
    if (!isRedisServerUp()) {
      log.warn("Redis server is still down. Will check again in 60 seconds.");
      isRedisDown = true;
    } else {
      if (isRedisDown) {
        // If Redis was previously down and now it is up, clear the cache
        log.info("Redis server is back up, clearing all cache in redis");
        // "*" matches every key in the connected database, not only keys written by this helper.
        // Each key is then deleted with its own call.
        List<String> redisKeys = Objects.requireNonNull(redisTemplate.keys("*")).stream().toList();
        log.info(redisKeys.toString());
        redisKeys.forEach(redisTemplate::delete);
        isRedisDown = false;
      }
    }
  }

  private boolean isRedisServerUp() {
    // Each call opens a fresh connection just to ping and closes it; any failure counts as down.
    try (RedisConnection connection = Objects.requireNonNull(redisTemplate.getConnectionFactory()).getConnection()) {
      connection.ping();
      return true;
    } catch (RedisConnectionFailureException | RedisSystemException e) {
      log.warn("Redis server is down or unable to connect, fallback to database.: {}",
          e.getMessage());
    } catch (Exception e) {
      log.warn("Unexpected error, fallback to database: {}", e.getMessage());
    }
    return false;
  }

  public <T> List<T> getListFromCache(String key, Class<T> type) {

    log.trace("Entering RedisClient getListFromCache method");
    if (!isRedisServerUp()) {
      return Collections.emptyList();
    }

    // The range 0 to -1 reads the whole list, head to tail.
    List<Object> range = redisTemplate.opsForList().range(key, 0, -1);
    if (range != null && !range.isEmpty()) {
      // Each element is converted with convertValue. For example, an element read back as a map
      // becomes an instance of type.
      return range.stream().map(obj -> objectMapper.convertValue(obj, type)).toList();
    } else {
      return Collections.emptyList();
    }
  }

  public <T> void saveListToCache(String key, List<T> objectList) {

    log.trace("Entering RedisClient saveListToCache method");
    if (!isRedisServerUp()) {
      return;
    }
    
    // Redis needs at least one value to push onto a list, so an empty list writes nothing and
    // leaves the key absent.
    if (objectList.isEmpty()) {
      log.warn("The provided object list is empty or contains only null values. Skipping Redis operation.");
      return;
    }

    // Appends to any list already under the key rather than replacing it.
    redisTemplate.opsForList().rightPushAll(key, objectList.toArray());
    redisTemplate.expire(key, timeToLive, TIME_UNIT);
  }

  public <T> void pushItemToListCache(String key, T object, Supplier<List<T>> dbFallback) {

    log.trace("Entering RedisClient pushItemToListCache method");
    if (!isRedisServerUp()) {
      return;
    }
    
    // On a missing key the object is not pushed separately, so the cached list is exactly what the
    // supplier returns.
    if (getListSizeByKey(key) < 0) {
      saveListToCache(key, dbFallback.get());
      return;
    }
    
    redisTemplate.opsForList().rightPush(key, object);
    redisTemplate.expire(key, timeToLive, TIME_UNIT);
  }

  public <T> void updateItemInListCache(String key, Class<T> type, T updatedObject,
      Predicate<T> condition, Supplier<List<T>> dbFallback) {

    log.trace("Entering RedisClient updateItemInListCache method");
    if (!isRedisServerUp()) {
      return;
    }

    long listSize = getListSizeByKey(key);
    if (listSize < 0) {
      saveListToCache(key, dbFallback.get());
      return;
    }

    // The size is read once, and each index is read and converted in turn. Every matching index is
    // overwritten with the same object. For example, in [a, b, c] a condition matching only b sets
    // index 1. The expiry is not refreshed here.
    IntStream.range(0, (int) listSize)
        .forEach(index -> {
          Object item = redisTemplate.opsForList().index(key, index);
          T objectFromCache = objectMapper.convertValue(item, type);
          if (condition.test(objectFromCache)) {
            redisTemplate.opsForList().set(key, index, updatedObject);
          }
        });
  }

  public <T> void deleteItemFromListCache(String key, Class<T> type, Predicate<T> condition, Supplier<List<T>> dbFallback) {

    log.trace("Entering RedisClient deleteItemInListCache method");
    if (!isRedisServerUp()) {
      return;
    }
    
    long listSize = getListSizeByKey(key);
    if (listSize < 0) {
      saveListToCache(key, dbFallback.get());
      return;
    }

    // Indexes are walked from the tail, so removing an item shifts none of those still to check;
    // a null read is skipped.
    IntStream.iterate((int) listSize - 1, index -> index >= 0, index -> index - 1)
        .forEach(index -> {
          Object item = redisTemplate.opsForList().index(key, index);
          if (item != null) {
            T objectFromCache = objectMapper.convertValue(item, type);
            if (condition.test(objectFromCache)) {
              // With count 1 this removes the first element, from the head, that equals the value
              // just read. Equal elements are interchangeable, so the list loses exactly one copy.
              redisTemplate.opsForList().remove(key, 1, item);
            }
          }
        });
  }

  /**
   * Writing one field resets the expiry of the whole hash under the key.
   */
  public void save(String key, String hashKey, Object value) {
    redisTemplate.opsForHash().put(key, hashKey, value);
    redisTemplate.expire(key, timeToLive, TIME_UNIT);
  }

  /**
   * Returns the stored value as deserialized by the template, without type conversion, or null
   * when the field is absent.
   */
  public Object findById(String key, String hashKey) {
    return redisTemplate.opsForHash().get(key, hashKey);
  }

  /**
   * No hash field is given, so the whole hash under the key is removed.
   */
  public void deleteById(String key) {
    redisTemplate.delete(key);
  }

  public void deleteById(String key, String hashKey) {
    redisTemplate.opsForHash().delete(key, hashKey);
  }

  public boolean exists(String key, String hashKey) {
    return redisTemplate.opsForHash().hasKey(key, hashKey);
  }

  // Returns -1 when the key is not cached, so callers can fall back to the database
  private long getListSizeByKey(String key) {
    Boolean hasKey = redisTemplate.hasKey(key);
    Long size = redisTemplate.opsForList().size(key);
    // The key check is needed because the list size is 0 for a missing key, so size alone cannot
    // signal a miss. For example, a missing key gives -1, and a cached list of 3 items gives 3.
    return (Boolean.TRUE.equals(hasKey) && size != null) ? size : -1;
  }
}
