/*
 * Issues, checks and revokes tokens per user and service, storing each user's tokens for one
 * service in a Redis sorted set whose member is the token and whose score is its expiry time in
 * epoch seconds. Every operation first looks up the service in the config. Issuing and revoking
 * throw TokenException for an unknown service, while verifyToken and isValidService return false.
 * When bothLoginCount is not -1, issuing and verifying also queue a trim that keeps only that many
 * tokens, and the trim runs on a background thread after the call returns.
 */
package tech.solvaria.server.common.service.token

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import javax.xml.bind.DatatypeConverter
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Lazy
import org.springframework.data.redis.core.StringRedisTemplate
import org.springframework.stereotype.Component
import tech.solvaria.server.common.utils.LoggerDelegate

@Lazy
@Component
@Qualifier("tokenServiceImp")
class TokenServiceImp(
    private val tokenServiceConfig: TokenServiceConfig,
    private val redisTemplate: StringRedisTemplate
) : TokenService {
    /**
     * The random long makes two tokens for the same uid, requested in the same millisecond, still
     * differ.
     */
    private val random = SecureRandom()
    private val logger by LoggerDelegate()

    override fun updateToken(uid: String, service: String): String {
        // 生成新token写入有序集合，分值为过期时间（秒）
        val serviceConfig = tokenServiceConfig.services[service]
            ?: throw TokenException("uid $uid request token for invalid service: $service").also {
                logger.error(it.message)
            }
        val nowMill = System.currentTimeMillis()
        // Hashing this string means the token exposes none of the prefix, uid, random value or
        // time.
        val content = "${serviceConfig.keyPrefix}_${uid}_${random.nextLong()}_${nowMill}"
        val token = MessageDigest.getInstance("MD5").let {
            it.update(content.toByteArray())
            // The 16-byte digest becomes 32 lowercase hex characters.
            DatatypeConverter.printHexBinary(it.digest()).lowercase(Locale.ROOT)
        }
        val key = getTokenKey(uid, serviceConfig)
        // Score is in seconds, not millis; e.g. nowMill 90_000 with expireMins 30 gives 90 + 1800
        // = 1890.
        val expireSeconds = nowMill / 1000 + serviceConfig.expireMins * 60
        // add reports false when the member already existed, and a null reply is treated the same
        // way; both raise TokenException.
        val success = redisTemplate.opsForZSet().add(key, token, expireSeconds.toDouble()) ?: false
        if (!success) {
            throw TokenException("update token fail for uid: $uid")
        }
        // A value of -1 means no limit on concurrent tokens.
        if (serviceConfig.bothLoginCount != -1) {
            shrinkToken(key, serviceConfig.bothLoginCount)
        }
        return token
    }

    override fun deleteToken(param: TokenParam) {
        val (uid, token, service) = param
        if (uid.isNullOrEmpty() || token.isNullOrEmpty() || service.isNullOrEmpty()) {
            logger.error("invalid TokenParam {}", param)
            throw TokenException("params can not be empty")
        }
        val serviceConfig = tokenServiceConfig.services[service]
            ?: throw TokenException("uid $uid delete token for invalid service: $service").also {
                logger.error(it.message)
            }
        val key = getTokenKey(uid, serviceConfig)
        // Removing a token that is not in the set is a silent no-op.
        redisTemplate.opsForZSet().remove(key, token)
    }

    override fun deleteTokenForUidService(uid: String, service: String) {
        if (uid.isEmpty() || service.isEmpty()) {
            logger.error("invalid params uid: $uid service: $service")
            throw TokenException("uid / service can not be empty")
        }

        val serviceConfig = tokenServiceConfig.services[service]
            ?: throw TokenException("uid $uid delete token for invalid service: $service").also {
                logger.error(it.message)
            }
        val key = getTokenKey(uid, serviceConfig)
        // Drops the whole set, so every token of this uid for this service becomes invalid at
        // once.
        redisTemplate.delete(key)
    }

    override fun verifyToken(param: TokenParam): Boolean {
        try {
            val (uid, token, service) = param
            if (uid.isNullOrEmpty() || token.isNullOrEmpty() || service.isNullOrEmpty()) {
                logger.warn("invalid TokenParam {}", param)
                return false
            }
            val serviceConfig = tokenServiceConfig.services[service]
                ?: return false.also { logger.error("uid {} verify token for invalid service: {}", uid, service) }
            val key = getTokenKey(uid, serviceConfig)

            // A null score means the token was never issued or was removed. Expired tokens stay in
            // the set until trimmed or deleted, so the expiry check below is what rejects them.
            val score = redisTemplate.opsForZSet().score(key, token)
            val now = System.currentTimeMillis() / 1000
            if (score == null || score < now) {
                logger.info("token expired for request {}, score {}, now {}", param, score, now)
                return false
            }
            if (serviceConfig.bothLoginCount != -1) {
                shrinkToken(key, serviceConfig.bothLoginCount)
            }
            return true
        } catch (e: Exception) {
            logger.error("verify token fail with exception", e)
            return false
        }
    }

    override fun isValidService(service: String?): Boolean {
        if (service.isNullOrEmpty()) {
            logger.error("invalid empty service")
            return false
        }
        val serviceConfig = tokenServiceConfig.services[service]
        if (serviceConfig  == null) {
            logger.error("invalid service: {}", service)
            return false
        }
        return true
    }

    /**
     * One worker thread runs trims in the order they are submitted.
     */
    private val taskExecutor = Executors.newSingleThreadExecutor()

    // 只保留分值最高的 bothLoginCount 个token
    fun shrinkToken(key: String, bothLoginCount: Int) {
        // Ranks ascend by score, so ranks 0 to -(n+1) are everything except the n latest-expiring
        // tokens; e.g. with n=2 and 3 tokens, -3 is rank 0 and only the oldest is removed.
        taskExecutor.execute {
            try {
                redisTemplate.opsForZSet().removeRange(key, 0, -(bothLoginCount + 1).toLong())
            } catch (e: Exception) {
                logger.error(String.format("shrink token key %s exception", key), e)
            }
        }
    }

    /**
     * The same key holds all tokens for one uid within one service.
     */
    private fun getTokenKey(uid: String, serviceConfig: TokenServiceConfig.ServiceConfig): String {
        return "${serviceConfig.keyPrefix}_$uid"
    }
}
