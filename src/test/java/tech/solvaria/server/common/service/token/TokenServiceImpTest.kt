/*
 * Runs TokenServiceImp against Redis and checks the stored data directly through
 * StringRedisTemplate. The tests expect a sorted set per service and uid, whose members are tokens
 * and whose scores are expiry times in epoch seconds. They cover issuing, verifying, revoking one
 * token or all tokens, the per-uid limit and service lookup. Every key under the test prefix is
 * deleted around each test, so tests never see one another's tokens.
 */
package tech.solvaria.server.common.service.token

import kotlin.math.abs
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.data.redis.core.StringRedisTemplate

@SpringBootTest
class TokenServiceImpTest {

    @Autowired
    lateinit var tokenService: TokenServiceImp

    @Autowired
    lateinit var redis: StringRedisTemplate

    /**
     * The sorted-set key expected for uid u1 under service test: the service's key prefix, an
     * underscore and the uid.
     */
    private val key = "server-common-test_u1"

    @BeforeEach
    @AfterEach
    fun deleteTestKeys() {
        // Runs both before and after each test, so tokens left by an aborted run cannot change
        // counts such as zCard.
        redis.delete(redis.keys("server-common-test*"))
    }

    /**
     * Service defaults to test, the service the configuration knows.
     */
    private fun verify(uid: String, token: String, service: String = "test") =
        tokenService.verifyToken(TokenParam(uid, token, service))

    /**
     * Epoch seconds, the unit of the sorted-set scores.
     */
    private fun nowSeconds() = System.currentTimeMillis() / 1000

    @Test
    fun `issues a hex token scored with its expiry and verifies it`() {
        val token = tokenService.updateToken("u1", "test")
        // Tokens are expected as 32 lowercase hex characters.
        assertTrue(Regex("[0-9a-f]{32}").matches(token))
        val score = redis.opsForZSet().score(key, token)!!
        // The score should be about 30 minutes (1800 s) ahead. Two seconds of slack cover a clock
        // tick between issuing and reading.
        assertTrue(abs(score - (nowSeconds() + 30 * 60)) <= 2)
        assertTrue(verify("u1", token))
    }

    @Test
    fun `refuses wrong, incomplete and expired tokens`() {
        val token = tokenService.updateToken("u1", "test")
        // A well-formed token that was never issued is refused.
        assertFalse(verify("u1", "0".repeat(32)))
        assertFalse(verify("u1", token, "unknown"))
        // An empty uid, token or service each makes verification false rather than throwing.
        assertFalse(verify("", token))
        assertFalse(verify("u1", ""))
        assertFalse(verify("u1", token, ""))
        // ZADD on an existing member replaces its score. Moving the expiry one second into the
        // past must make the token invalid.
        redis.opsForZSet().add(key, token, (nowSeconds() - 1).toDouble())
        assertFalse(verify("u1", token))
    }

    @Test
    fun `revokes one token or every token of a uid`() {
        val first = tokenService.updateToken("u1", "test")
        val second = tokenService.updateToken("u1", "test")
        tokenService.deleteToken(TokenParam("u1", first, "test"))
        // Deleting one token leaves a second token of the same uid valid.
        assertFalse(verify("u1", first))
        assertTrue(verify("u1", second))
        tokenService.deleteTokenForUidService("u1", "test")
        assertFalse(verify("u1", second))
        // Once every token is gone, the key itself no longer exists.
        assertFalse(redis.hasKey(key))

        // Deleting with an unknown service, a blank token or an empty uid throws TokenException
        // instead of returning silently.
        assertThrows(TokenException::class.java) { tokenService.deleteToken(TokenParam("u1", second, "unknown")) }
        assertThrows(TokenException::class.java) { tokenService.deleteToken(TokenParam("u1", "", "test")) }
        assertThrows(TokenException::class.java) { tokenService.deleteTokenForUidService("u1", "unknown") }
        assertThrows(TokenException::class.java) { tokenService.deleteTokenForUidService("", "test") }
    }

    @Test
    fun `keeps at most both-login-count tokens per uid`() {
        // Three tokens are issued, but the service test is expected to keep two. The trim may
        // happen after updateToken returns, so the test polls zCard for up to five seconds.
        val tokens = List(3) { tokenService.updateToken("u1", "test") }
        val deadline = System.currentTimeMillis() + 5000
        while (redis.opsForZSet().zCard(key) != 2L) {
            assertTrue(System.currentTimeMillis() < deadline, "trim did not run")
            Thread.sleep(10)
        }
        val kept = redis.opsForZSet().range(key, 0, -1)!!
        // Exactly the tokens still in the set must verify, and each trimmed one must fail.
        assertEquals(kept, tokens.filter { verify("u1", it) }.toSet())

        // The service unlimited has its own key prefix and keeps all three tokens of the same uid.
        val unlimited = List(3) { tokenService.updateToken("u1", "unlimited") }
        assertTrue(unlimited.all { verify("u1", it, "unlimited") })
        assertEquals(3L, redis.opsForZSet().zCard("server-common-test-unlimited_u1"))
    }

    @Test
    fun `knows only configured services`() {
        assertThrows(TokenException::class.java) { tokenService.updateToken("u1", "unknown") }
        // Null, empty and unconfigured names are all rejected. Only a configured name such as test
        // is valid.
        assertFalse(tokenService.isValidService(null))
        assertFalse(tokenService.isValidService(""))
        assertFalse(tokenService.isValidService("unknown"))
        assertTrue(tokenService.isValidService("test"))
    }
}
