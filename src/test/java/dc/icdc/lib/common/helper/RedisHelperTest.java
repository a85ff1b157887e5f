/*
 * Exercises RedisHelper against a live Redis server: list caching with fallback suppliers, hash
 * entries, expiry, and behaviour while the server is down. The first three tests use the
 * application's RedisHelper bean on one fixed key that is deleted before each test. The last two
 * build their own connection factory and template through templateOn, so connection counts and
 * outages can be controlled. The outage test starts its own redis-server process and needs that
 * program on the path.
 */
package dc.icdc.lib.common.helper;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import dc.icdc.lib.example.ExampleApplication;
import dc.icdc.lib.example.Item;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class RedisHelperTest {

  private static final String KEY = "test:items";

  @Autowired
  private RedisHelper redisHelper;

  @Autowired
  private RedisTemplate<String, Object> redisTemplate;

  @Autowired
  private ObjectMapper objectMapper;

  private final Item apple = new Item(1L, "apple");
  private final Item pear = new Item(2L, "pear");
  private final Item plum = new Item(3L, "plum");

  @BeforeEach
  void clearKey() {
    redisTemplate.delete(KEY);
  }

  @Test
  void listSaveGetPushUpdateAndDelete() {
    // saveListToCache sets an expiry; only its bound is checked, so the configured time to live is
    // expected to be at most 600 seconds.
    redisHelper.saveListToCache(KEY, List.of(apple, pear));
    assertThat(redisTemplate.getExpire(KEY, TimeUnit.SECONDS)).isBetween(1L, 600L);

    // The key already exists, so the List::of fallback, an empty list, is not used and plum is
    // appended at the end.
    redisHelper.pushItemToListCache(KEY, plum, List::of);
    Item greenApple = new Item(1L, "green apple");
    // The predicate picks the entry with id 1, which is replaced in place by greenApple.
    redisHelper.updateItemInListCache(KEY, Item.class, greenApple, item -> item.getId() == 1L, List::of);
    redisHelper.deleteItemFromListCache(KEY, Item.class, item -> item.getId() == 2L, List::of);

    // Order is kept through the three changes: [apple, pear], then [apple, pear, plum], then
    // [green apple, pear, plum], then [green apple, plum].
    assertThat(redisHelper.getListFromCache(KEY, Item.class)).containsExactly(greenApple, plum);
  }

  @Test
  void missingListIsRebuiltFromTheFallback() {
    // With no key, the list is rebuilt from the fallback alone; plum is already in it and is not
    // appended again, so the result is [apple, plum], not [apple, plum, plum].
    redisHelper.pushItemToListCache(KEY, plum, () -> List.of(apple, plum));
    assertThat(redisHelper.getListFromCache(KEY, Item.class)).containsExactly(apple, plum);

    redisTemplate.delete(KEY);
    // The fallback is stored as it is here too: item -> true would have replaced every entry with
    // plum, yet the result is [pear], so the fallback is expected to hold the change already.
    redisHelper.updateItemInListCache(KEY, Item.class, plum, item -> true, () -> List.of(pear));
    assertThat(redisHelper.getListFromCache(KEY, Item.class)).containsExactly(pear);

    redisTemplate.delete(KEY);
    // Likewise the delete predicate is not applied to a rebuilt list, and [apple] stays.
    redisHelper.deleteItemFromListCache(KEY, Item.class, item -> true, () -> List.of(apple));
    assertThat(redisHelper.getListFromCache(KEY, Item.class)).containsExactly(apple);
    // A list rebuilt from a fallback also gets an expiry.
    assertThat(redisTemplate.getExpire(KEY, TimeUnit.SECONDS)).isPositive();
  }

  @Test
  void hashSaveFindExistsAndDelete() {
    redisHelper.save(KEY, "1", apple);
    assertThat(redisHelper.exists(KEY, "1")).isTrue();
    // findById returns an untyped value, so it is converted to Item before the comparison.
    assertThat(objectMapper.convertValue(redisHelper.findById(KEY, "1"), Item.class)).isEqualTo(apple);
    // Saving a field sets an expiry on the whole hash key.
    assertThat(redisTemplate.getExpire(KEY, TimeUnit.SECONDS)).isPositive();

    redisHelper.deleteById(KEY, "1");
    assertThat(redisHelper.exists(KEY, "1")).isFalse();
    assertThat(redisHelper.findById(KEY, "1")).isNull();

    redisHelper.save(KEY, "2", pear);
    // The one-argument deleteById drops the whole hash, not a single field.
    redisHelper.deleteById(KEY);
    assertThat(redisTemplate.hasKey(KEY)).isFalse();
  }

  @Test
  void healthCheckClosesItsConnection() {
    LettuceConnectionFactory connectionFactory =
        new LettuceConnectionFactory(new RedisStandaloneConfiguration("localhost", 6379));
    // With native connection sharing off, each operation opens its own connection, so a health
    // check that left its connection open would raise the server's client count by about one per
    // call.
    connectionFactory.setShareNativeConnection(false);
    RedisHelper helper = new RedisHelper(templateOn(connectionFactory), objectMapper, 600);
    try {
      int before = clientCount();
      for (int i = 0; i < 10; i++) {
        helper.checkRedisConnection();
      }
      // Ten checks must add fewer than five clients, which leaves room for connections opened
      // elsewhere in the context.
      assertThat(clientCount() - before).isLessThan(5);
    } finally {
      connectionFactory.destroy();
    }
  }

  @Test
  void skipsListsWhileDownAndClearsKeysWhenBack() throws Exception {
    // Binding port 0 picks a free port, and closing the socket at once leaves nothing listening
    // there, so Redis is down for the first steps.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    LettuceConnectionFactory connectionFactory =
        new LettuceConnectionFactory(new RedisStandaloneConfiguration("localhost", port));
    RedisTemplate<String, Object> template = templateOn(connectionFactory);
    RedisHelper helper = new RedisHelper(template, objectMapper, 600);
    Process server = null;
    try {
      // With no server, a list read gives an empty list instead of throwing.
      assertThat(helper.getListFromCache(KEY, Item.class)).isEmpty();
      helper.saveListToCache(KEY, List.of(apple));
      helper.pushItemToListCache(KEY, pear, () -> List.of(pear));
      // The writes and the health check all return without throwing while the server is
      // unreachable.
      helper.checkRedisConnection();

      // A fresh server with persistence turned off, so it starts with no keys.
      server = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--save", "",
          "--appendonly", "no").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // Polls at most 100 times, 100 ms apart, so about ten seconds, until a connection can be
      // opened.
      for (int i = 0; i < 100 && !isUp(connectionFactory); i++) {
        Thread.sleep(100);
      }
      // Nothing written during the outage was queued and replayed once the server came up.
      assertThat(template.hasKey(KEY)).isFalse();

      template.opsForValue().set("stale", "value");
      // The first successful check after an outage is expected to remove every key, so a value
      // written in the meantime is gone too.
      helper.checkRedisConnection();
      assertThat(template.keys("*")).isEmpty();
    } finally {
      if (server != null) {
        server.destroy();
        // waitFor ensures the process has ended before the factory is destroyed and the next test
        // runs.
        server.waitFor();
      }
      connectionFactory.destroy();
    }
  }

  private int clientCount() {
    // CLIENT LIST through the application's template counts every connection on the server,
    // including those of the helper under test.
    return redisTemplate.execute(
        (RedisCallback<Integer>) connection -> connection.serverCommands().getClientList().size());
  }

  private static RedisTemplate<String, Object> templateOn(LettuceConnectionFactory connectionFactory) {
    // The factory is not a Spring bean here, so it must be initialised and started by hand before
    // a template can use it.
    connectionFactory.afterPropertiesSet();
    connectionFactory.start();
    RedisTemplate<String, Object> template = new RedisTemplate<>();
    template.setConnectionFactory(connectionFactory);
    // Keys are stored as plain strings and everything else as JSON.
    template.setDefaultSerializer(RedisSerializer.json());
    template.setKeySerializer(RedisSerializer.string());
    template.afterPropertiesSet();
    return template;
  }

  private static boolean isUp(LettuceConnectionFactory connectionFactory) {
    try {
      // Opening and closing one connection shows whether the server accepts connections yet; any
      // failure counts as down.
      connectionFactory.getConnection().close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
