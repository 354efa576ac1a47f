/*
 * Builds the application's typed configuration from the factory that an ApplicationConfig
 * supplies, and exposes each setting as a public final Property field grouped by subsystem. The
 * constructor binds every key once, attaching a default through orElse, an inclusive range through
 * rangeValue, or a list parser. Callers then read the current value with get. retry builds a
 * Reactor backoff spec from three of these properties, and warnInconsistency checks
 * per-application config files for keys that nothing here declares. externalIp prefers the
 * configured address and otherwise falls back to a lookup done once and cached. parsePatterns and
 * splitString turn raw strings into lists and return an empty list when the input is blank or
 * fails to parse.
 */
package com.meltatia.cfg;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.netflix.archaius.api.Property;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;
import com.meltatia.common.PlatformUtil;
import com.meltatia.logging.ClassUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

/**
 * The class declares no superclass and has no static imports, so rangeValue, listOfStrings,
 * listOfPatterns and APPLICATION_PROPERTIES, used below but not declared here, are inherited from
 * TypedPropertyFactory. The constructor calls them before it finishes, so they must not depend on
 * fields this class has not yet assigned.
 */
public class ApplicationProperties implements TypedPropertyFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationProperties.class);
    /**
     * These three constants are the fallbacks for the three cloud.application port keys in the
     * constructor. They stay public so other code can refer to the same default numbers without
     * reading configuration.
     */
    public static final int PRIMARY_PORT = 8089;
    public static final int SECONDARY_PORT = 8091;
    public static final int TERTIARY_PORT = 8093;

    /**
     * pf is the single factory every property below is created from. factory() hands the same
     * instance out, and warnInconsistency reaches through it to the underlying config tree to
     * inspect raw keys.
     */
    private final DynamicPropertyFactory pf;

    // Cloud application
    public final Property<String> CLOUD_APP_ID;
    public final Property<String> CLOUD_APP_SPACE_NAME;
    public final Property<String> CLOUD_APP_NAME;
    public final Property<String> CLOUD_APP_INSTANCE_INDEX;
    public final Property<String> CLOUD_APP_HOST;
    public final Property<Integer> CLOUD_APP_PORT;
    public final Property<Integer> CLOUD_APP_SECONDARY_PORT;
    public final Property<Integer> CLOUD_APP_TERTIARY_PORT;

    // Cache configuration (both local and replicated)
    public final Property<Duration> CACHE_DEFAULT_MAX_TTL;
    public final Property<Duration> CACHE_DEFAULT_MAX_IDLE;
    public final Property<Integer> CACHE_DEFAULT_MAX_SIZE;
    public final Property<Boolean> CACHE_REPLICATED_NEVER_EXPIRE;
    public final Property<Boolean> CACHE_LOCAL_NEVER_EXPIRE;

    // TCP configuration
    public final Property<Boolean> TCP_REUSE_ADDRESS;
    public final Property<Boolean> TCP_NO_DELAY;
    public final Property<Boolean> TCP_KEEP_ALIVE;
    public final Property<Duration> TCP_KEEP_ALIVE_TIMEOUT;
    public final Property<Duration> TCP_CONNECTION_TIMEOUT;
    public final Property<Duration> TCP_CONNECTION_VALIDATE_AFTER_INACTIVITY_TIMEOUT;
    public final Property<Duration> TCP_CONNECTION_EVICT_IDLE_TIMEOUT;
    public final Property<Boolean> TCP_CONNECTION_CLOSE_IDLE_IMMEDIATELY;
    public final Property<Duration> TCP_SOCKET_TIMEOUT;
    public final Property<Integer> TCP_SOCKET_BACKLOG;
    public final Property<Integer> TCP_FRAME_MAX_SIZE;

    // HTTP
    public final Property<Integer> HTTP_POOL_MAX_SIZE;

    // Netty
    public final Property<Integer> NETTY_ACCEPTOR_POOL_SIZE;
    public final Property<Integer> NETTY_WORKER_POOL_SIZE;
    public final Property<Boolean> NETTY_VERSION_SEND_HTTP_HEADER;
    public final Property<String> NETTY_VERSION_HTTP_HEADER_NAME;

    // Jetty configuration
    public final Property<Integer> JETTY_POOL_MAX_SIZE;
    public final Property<Integer> JETTY_POOL_MIN_SIZE;
    public final Property<Integer> JETTY_POOL_QUEUE_MAX_SIZE;
    public final Property<Duration> JETTY_POOL_MAX_IDLE;
    public final Property<Boolean> JETTY_HTTP_SEND_DATE_HEADER;
    public final Property<Boolean> JETTY_GZIP_ENABLED;

    // CORS
    public final Property<List<String>> CORS_ALLOWED_ORIGINS;
    public final Property<List<String>> CORS_ALLOWED_HEADERS;
    public final Property<List<String>> CORS_ALLOWED_METHODS;
    public final Property<List<String>> CORS_EXPOSED_HEADERS;
    public final Property<Boolean> CORS_ALLOW_CREDENTIALS;
    public final Property<Duration> CORS_MAX_AGE;

    // JDBC
    public final Property<Boolean> JDBC_DEFAULT_INSTANCE_REGISTER;
    public final Property<Integer> JDBC_PERSIST_BATCH_SIZE;
    public final Property<Integer> JDBC_QUERY_BATCH_SIZE;
    public final Property<Integer> JDBC_LAZY_BATCH_SIZE;
    public final Property<Integer> JDBC_LAZY_SEQUENCE_BATCH_SIZE;
    public final Property<Integer> JDBC_POOL_MIN_SIZE;
    public final Property<Integer> JDBC_POOL_MAX_SIZE;
    public final Property<Integer> JDBC_READ_ONLY_POOL_MIN_SIZE;
    public final Property<Integer> JDBC_READ_ONLY_POOL_MAX_SIZE;
    public final Property<Duration> JDBC_CONNECTION_TIMEOUT;
    public final Property<Duration> JDBC_LEAK_DETECTION_TIMEOUT;

    // Kafka
    public final Property<Duration> KAFKA_MAX_BLOCK;
    public final Property<Boolean> KAFKA_IDEMPOTENCE_ENABLE;
    public final Property<String> KAFKA_ACKS;
    public final Property<String> KAFKA_COMPRESSION_TYPE;
    public final Property<Integer> KAFKA_RECORD_MAX_REQUEST_SIZE;
    public final Property<String> KAFKA_AUTO_OFFSET_RESET;
    public final Property<Duration> KAFKA_HEARTBEAT_INTERVAL;
    public final Property<Duration> KAFKA_SESSION_TIMEOUT;
    public final Property<Duration> KAFKA_POLL_MAX_INTERVAL;
    public final Property<Integer> KAFKA_POLL_MAX_RECORDS;
    public final Property<Integer> KAFKA_MIN_WORKERS;
    public final Property<Integer> KAFKA_MAX_WORKERS;
    public final Property<Integer> KAFKA_MAX_POLL_CONCURRENCY;
    public final Property<Boolean> KAFKA_SYSTEM_EXIT_ON_QUEUE_FULL;
    public final Property<Boolean> KAFKA_NACK_ON_QUEUE_FULL;
    public final Property<Integer> KAFKA_SYSTEM_EXIT_CODE;
    public final Property<Duration> KAFKA_SYSTEM_EXIT_DELAY;

    // Batching
    public final Property<Duration> BATCH_COMPLETION_TIMEOUT;

    // GRPC
    public final Property<Integer> GRPC_MIN_WORKERS;
    public final Property<Integer> GRPC_MAX_WORKERS;

    // Quartz
    // general
    public final Property<String> QUARTZ_SCHEDULER_ID;
    public final Property<Integer> QUARTZ_WORKER_POOL_COUNT;
    // Jobstore
    public final Property<String> QUARTZ_JOBSTORE_TABLE_PREFIX;
    public final Property<Boolean> QUARTZ_JOBSTORE_USE_PROPS;
    public final Property<Boolean> QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK;
    // Connection pool
    public final Property<Integer> QUARTZ_CONNECTION_POOL_MIN;
    public final Property<Integer> QUARTZ_CONNECTION_POOL_MAX;
    public final Property<Boolean> QUARTZ_JOBSTORE_IS_CLUSTERED;
    public final Property<String> QUARTZ_INSTANCE_ID;
    public final Property<Duration> QUARTZ_AUTO_RECOVERY_INTERVAL;
    public final Property<Boolean> QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION;
    public final Property<Boolean> QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED;

    // HTTP and Mock properties
    public final Property<List<Pattern>> HTTP_METRICS_INBOUND_PATH_MASK;
    public final Property<List<Pattern>> HTTP_METRICS_OUTBOUND_PATH_MASK;
    public final Property<String> HTTP_METRICS_LATENCY_KEY;
    public final Property<String> HTTP_RATE_BARRIER_ACCEPTED_KEY;
    public final Property<String> HTTP_RATE_BARRIER_DEBOUNCED_KEY;
    public final Property<String> HTTP_PROXY;
    public final Property<Integer> HTTP_POOL_MAX_PER_ROUTE;
    public final Property<List<Pattern>> HTTP_REQUEST_TO_PROXY_PATTERNS;
    public final Property<String> MOCK_HTTP_PROXY;
    public final Property<List<Pattern>> MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS;
    public final Property<List<String>> HTTP_HEADERS_TO_MASK;
    public final Property<List<String>> HTTP_QUERY_PARAMS_TO_MASK;
    public final Property<List<String>> HTTP_COOKIES_TO_MASK;

    // Other properties
    public final Property<Boolean> SKIP_PAYLOAD_CHECKSUM_CHECK;

    // Application-level properties
    public final Property<Boolean> APP_DEV_MODE;
    public final Property<String> APP_DNS_QUERY;
    public final Property<Duration> APP_BACKOFF_RETRY_FIRST;
    public final Property<Duration> APP_BACKOFF_RETRY_MAX;
    public final Property<Integer> APP_BACKOFF_RETRY_NUM;
    public final Property<Boolean> APP_SENTRY_ENABLED;
    public final Property<Boolean> APP_USE_SELF_SIGNED_CERTIFICATE;
    public final Property<String> APP_LOGGING_RESET_TO;
    public final Property<Boolean> APP_LOGGING_DRY_RUN;
    public final Property<Boolean> APP_METRICS_DRY_RUN;
    public final Property<Boolean> APP_METRICS_ELK_REPORTER_ENABLED;
    public final Property<Boolean> APP_METRICS_INFLUX_REPORTER_ENABLED;
    public final Property<Boolean> APP_METRICS_PROMETHEUS_REPORTER_ENABLED;
    public final Property<Boolean> APP_ALERTS_DRY_RUN;
    public final Property<String> APP_EXTERNAL_IP;
    public final Property<String> APP_JMX_DOMAIN;
    public final Property<Boolean> APP_DB_MIGRATION_ENABLED;
    public final Property<String> APP_DB_MIGRATION_BASELINE;
    public final Property<String> APP_DB_MIGRATION_PATH;
    public final Property<Integer> APP_PLATFORM_POOL_SIZE;
    public final Property<Integer> APP_DYNAMIC_PLATFORM_DEFAULT_MAX_SIZE;
    public final Property<Duration> APP_PLATFORM_MAX_IDLE;
    public final Property<Duration> APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT;
    public final Property<Duration> APP_TIMER_INTERVAL;
    public final Property<Integer> APP_METRICS_BULK_SIZE;
    public final Property<Boolean> APP_HEAP_DUMP_ON_OOM_ENABLED;
    public final Property<String> APP_HEAP_DUMP_DIR;
    public final Property<Boolean> APP_DATA_START_CLEAN;
    public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_INTERVAL;
    public final Property<Boolean> APP_WAIT_FOR_HEALTHCHECKS_ENABLED;
    public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT;
    public final Property<Boolean> APP_SHUTDOWN_HOOK_ENABLED;
    public final Property<Boolean> APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED;
    public final Property<Boolean> APP_CFG_DYNAMIC_POLLING_ENABLED;
    /**
     * DYNAMIC_PROPERTY_KEYS lists keys that warnInconsistency must accept even though no field
     * here declares them. Its default is an empty immutable list, so by default every undeclared
     * key counts as unknown.
     */
    public final Property<List<String>> DYNAMIC_PROPERTY_KEYS;

    public final Property<Boolean> SENTRY_ALERTS_FILTER_ENABLED;
    /**
     * This property and the four after it are built with getProperty(...).asType(mapper, ""), not
     * get. The raw text goes through a custom parser, and an empty string is the raw default, so
     * an unset key is parsed like an empty value.
     */
    public final Property<List<Class<? extends Throwable>>> SENTRY_ALERTS_EX_CLASSES_TO_IGNORE;
    public final Property<List<String>> SENTRY_ALERTS_EX_MSGS_TO_IGNORE;
    public final Property<List<String>> SENTRY_ALERTS_EX_PATTERNS_TO_IGNORE;

    public final Property<List<String>> SENTRY_ALERTS_LOG_MESSAGES_TO_IGNORE;
    public final Property<List<String>> SENTRY_ALERTS_LOGGERS_TO_IGNORE;

    public final Property<Boolean> REPORT_TO_SENTRY_ON_TIMEOUT_ERROR;

    public ApplicationProperties(ApplicationConfig cfg) {
        // pf must be assigned first, because every initializer below reads through it. Each final
        // field is then assigned exactly once, in an order independent of the grouping of the
        // declarations.
        this.pf = cfg.factory();

        // The fallback is the JVM's user.name system property, read once here at construction. The
        // result is also the first path segment warnInconsistency uses to locate this
        // application's config files.
        this.CLOUD_APP_ID = pf.get("cloud.application.app-id", String.class)
                .orElse(System.getProperty("user.name"));

        // The instance index is kept as a String with "0" as fallback, so callers that need a
        // number must parse it themselves.
        this.CLOUD_APP_INSTANCE_INDEX = pf.get("cloud.application.instance_index", String.class)
                .orElse("0");
        // No orElse is attached to the name or the space name, so readers must cope with these
        // keys being unset.
        this.CLOUD_APP_NAME = pf.get("cloud.application.name", String.class);
        this.CLOUD_APP_SPACE_NAME = pf.get("cloud.application.space_name", String.class);
        this.CLOUD_APP_HOST = pf.get("cloud.application.host", String.class)
                .orElse("localhost");
        // The class token is the primitive int.class while the field is Property<Integer>, and the
        // default PRIMARY_PORT is autoboxed when passed to orElse.
        this.CLOUD_APP_PORT = pf.get("cloud.application.port", int.class)
                .orElse(PRIMARY_PORT);
        this.CLOUD_APP_SECONDARY_PORT = pf.get("cloud.application.secondary-port", int.class)
                .orElse(SECONDARY_PORT);
        this.CLOUD_APP_TERTIARY_PORT = pf.get("cloud.application.tertiary-port", int.class)
                .orElse(TERTIARY_PORT);

        this.CACHE_DEFAULT_MAX_TTL = pf.get("cache.default.max-ttl", Duration.class)
                .orElse(Duration.ofMinutes(30));
        this.CACHE_DEFAULT_MAX_IDLE = pf.get("cache.default.max-idle", Duration.class)
                .orElse(Duration.ofMinutes(1));
        this.CACHE_DEFAULT_MAX_SIZE = pf.get("cache.default.max-size", int.class)
                .orElse(16384);
        this.CACHE_LOCAL_NEVER_EXPIRE = pf.get("cache.local.never-expire", boolean.class)
                .orElse(false);
        this.CACHE_REPLICATED_NEVER_EXPIRE = pf.get("cache.replicated.never-expire", boolean.class)
                .orElse(true);

        this.TCP_REUSE_ADDRESS = pf.get("tcp.reuse-address", boolean.class)
                .orElse(true);
        this.TCP_NO_DELAY = pf.get("tcp.no-delay", boolean.class)
                .orElse(true);
        this.TCP_KEEP_ALIVE = pf.get("tcp.keep-alive", boolean.class)
                .orElse(true);
        // rangeValue receives the key, a default and a Guava Range.closed, whose bounds are both
        // inclusive. Here the default is 1 minute and the range is 0 seconds to 15 minutes.
        this.TCP_KEEP_ALIVE_TIMEOUT = rangeValue("tcp.keep-alive.timeout", Duration.ofMinutes(1), Range.closed(Duration.ofSeconds(0), Duration.ofMinutes(15)));
        this.TCP_CONNECTION_TIMEOUT = rangeValue("tcp.connection.timeout", Duration.ofSeconds(15), Range.closed(Duration.ofSeconds(0), Duration.ofMinutes(1)));
        this.TCP_CONNECTION_VALIDATE_AFTER_INACTIVITY_TIMEOUT = rangeValue("tcp.connection.validate-after-inactivity.timeout", Duration.ofSeconds(0), Range.closed(Duration.ofSeconds(0), Duration.ofMinutes(1)));
        this.TCP_CONNECTION_EVICT_IDLE_TIMEOUT = rangeValue("tcp.connection.evict-idle.timeout", Duration.ofSeconds(0), Range.closed(Duration.ofSeconds(0), Duration.ofMinutes(1)));
        this.TCP_CONNECTION_CLOSE_IDLE_IMMEDIATELY = pf.get("tcp.connection.close-idle-immediately", boolean.class)
                .orElse(false);
        // The default of 60 seconds sits exactly on the upper bound of the closed range (1 second
        // to 1 minute), so it still lies inside it.
        this.TCP_SOCKET_TIMEOUT = rangeValue("tcp.socket.timeout", Duration.ofSeconds(60), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
        this.TCP_SOCKET_BACKLOG = pf.get("tcp.socket.backlog", int.class)
                .orElse(1024);
        // 1024 * 1024 * 16 evaluates to 16,777,216 at compile time and is the frame size used when
        // the key is absent.
        this.TCP_FRAME_MAX_SIZE = pf.get("tcp.frame.max-size", int.class)
                .orElse(1024 * 1024 * 16);

        // availableProcessors() is called once while the constructor runs. The fallback is
        // therefore fixed at the CPU count seen at startup, for example 8 on an eight-core host,
        // and is not re-read later.
        this.NETTY_ACCEPTOR_POOL_SIZE = pf.get("netty.acceptor-pool.size", int.class)
                .orElse(Runtime.getRuntime().availableProcessors());
        this.NETTY_WORKER_POOL_SIZE = pf.get("netty.worker-pool.size", int.class)
                .orElse(32);
        this.NETTY_VERSION_SEND_HTTP_HEADER = pf.get("netty.version.send-http-header", boolean.class)
                .orElse(false);
        this.NETTY_VERSION_HTTP_HEADER_NAME = pf.get("netty.version.http-header-name", String.class)
                .orElse("X-Netty-Version");
        this.JETTY_POOL_MIN_SIZE = pf.get("jetty.pool.min-size", int.class)
                .orElse(32);
        this.JETTY_POOL_MAX_SIZE = pf.get("jetty.pool.max-size", int.class)
                .orElse(64);
        this.JETTY_POOL_QUEUE_MAX_SIZE = pf.get("jetty.pool.queue-max-size", int.class)
                .orElse(16384);
        this.JETTY_POOL_MAX_IDLE = pf.get("jetty.pool.max-idle", Duration.class)
                .orElse(Duration.ofMinutes(1));
        this.JETTY_HTTP_SEND_DATE_HEADER = pf.get("jetty.http.send-date-header", boolean.class)
                .orElse(true);
        this.JETTY_GZIP_ENABLED = pf.get("jetty.gzip.enabled", boolean.class)
                .orElse(true);
        // Allowed origins get no default, unlike the three CORS lists below, so an unset key
        // leaves this property without a value.
        this.CORS_ALLOWED_ORIGINS = listOfStrings("cors.allowed-origins");
        // The fallback header names are lower-case, while the method names below are upper-case.
        // Whatever compares them decides whether case matters.
        this.CORS_ALLOWED_HEADERS = listOfStrings("cors.allowed-headers")
                .orElse(Lists.newArrayList(
                        "access-control-allow-origin",
                        "content-type",
                        "sentry-trace",
                        "x-platform",
                        "x-trace-id"
                ));
        this.CORS_ALLOWED_METHODS = listOfStrings("cors.allowed-methods")
                .orElse(Lists.newArrayList(
                        "GET",
                        "POST",
                        "DELETE",
                        "PUT",
                        "PATCH"
                ));
        this.CORS_EXPOSED_HEADERS = listOfStrings("cors.exposed-headers")
                .orElse(Lists.newArrayList("location"));
        this.CORS_ALLOW_CREDENTIALS = pf.get("cors.allow-credentials", boolean.class)
                .orElse(true);
        // Max age defaults to 1 minute inside an inclusive window of 15 seconds to 1 hour.
        this.CORS_MAX_AGE = rangeValue("cors.max-age", Duration.ofMinutes(1), Range.closed(Duration.ofSeconds(15), Duration.ofHours(1)));

        this.JDBC_DEFAULT_INSTANCE_REGISTER = pf.get("jdbc.default-instance.register", boolean.class)
                .orElse(false);
        this.JDBC_PERSIST_BATCH_SIZE = pf.get("jdbc.persist-batch.size", int.class)
                .orElse(100);
        this.JDBC_QUERY_BATCH_SIZE = pf.get("jdbc.query-batch.size", int.class)
                .orElse(250);
        this.JDBC_LAZY_BATCH_SIZE = pf.get("jdbc.lazy-batch.size", int.class)
                .orElse(100);
        this.JDBC_LAZY_SEQUENCE_BATCH_SIZE = pf.get("jdbc.lazy-sequence-batch.size", int.class)
                .orElse(100);
        this.JDBC_POOL_MIN_SIZE = pf.get("jdbc.pool.min-size", int.class)
                .orElse(1);
        this.JDBC_POOL_MAX_SIZE = pf.get("jdbc.pool.max-size", int.class)
                .orElse(10);
        this.JDBC_READ_ONLY_POOL_MIN_SIZE = pf.get("jdbc.read-only-pool.min-size", int.class)
                .orElse(1);
        this.JDBC_READ_ONLY_POOL_MAX_SIZE = pf.get("jdbc.read-only-pool.max-size", int.class)
                .orElse(5);
        // The default of 30 seconds lies within the inclusive 15-second to 1-minute window given
        // to rangeValue.
        this.JDBC_CONNECTION_TIMEOUT = rangeValue("jdbc.connection.timeout", Duration.ofSeconds(30), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(1)));
        // Duration.ZERO is the lower bound here, so 0 is a value inside the range for the
        // leak-detection timeout.
        this.JDBC_LEAK_DETECTION_TIMEOUT = rangeValue("jdbc.leak-detection.timeout", Duration.ofSeconds(5), Range.closed(Duration.ZERO, Duration.ofMinutes(30)));

        this.KAFKA_MAX_BLOCK = rangeValue("kafka.max-block", Duration.ofSeconds(30), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(1)));
        this.KAFKA_IDEMPOTENCE_ENABLE = pf.get("kafka.idempotence.enable", boolean.class)
                .orElse(true);
        this.KAFKA_ACKS = pf.get("kafka.acks", String.class)
                .orElse("all");
        this.KAFKA_COMPRESSION_TYPE = pf.get("kafka.compression.type", String.class)
                .orElse("none");
        // 1024 * 1024 * 4 is 4,194,304, the fallback record request size.
        this.KAFKA_RECORD_MAX_REQUEST_SIZE = pf.get("kafka.record.max-request-size", int.class)
                .orElse(1024 * 1024 * 4);
        // auto.offset.reset has no default attached, so its value comes only from configuration.
        this.KAFKA_AUTO_OFFSET_RESET = pf.get("kafka.auto.offset.reset", String.class);
        this.KAFKA_HEARTBEAT_INTERVAL = rangeValue("kafka.heartbeat.interval", Duration.ofSeconds(5), Range.closed(Duration.ofSeconds(1), Duration.ofSeconds(15)));
        this.KAFKA_SESSION_TIMEOUT = rangeValue("kafka.session.timeout", Duration.ofSeconds(30), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(1)));
        this.KAFKA_POLL_MAX_INTERVAL = rangeValue("kafka.poll.max-interval", Duration.ofMinutes(10), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(30)));
        this.KAFKA_POLL_MAX_RECORDS = pf.get("kafka.poll.max-records", int.class)
                .orElse(1024);
        this.KAFKA_MIN_WORKERS = pf.get("kafka.min-workers", int.class)
                .orElse(0);
        this.KAFKA_MAX_WORKERS = pf.get("kafka.max-workers", int.class)
                .orElse(128);
        this.KAFKA_MAX_POLL_CONCURRENCY = pf.get("kafka.max-poll-concurrency", int.class)
                .orElse(2);
        this.KAFKA_NACK_ON_QUEUE_FULL = pf.get("kafka.nack.on-queue-full", boolean.class)
                .orElse(false);
        this.KAFKA_SYSTEM_EXIT_ON_QUEUE_FULL = pf.get("kafka.system-exit.on-queue-full", boolean.class)
                .orElse(true);
        // The fallback exit code is -1. It pairs with KAFKA_SYSTEM_EXIT_ON_QUEUE_FULL (default
        // true) and KAFKA_SYSTEM_EXIT_DELAY below.
        this.KAFKA_SYSTEM_EXIT_CODE = pf.get("kafka.system-exit.code", int.class)
                .orElse(-1);
        // The exit delay defaults to 5 seconds within an inclusive range of 1 second to 1 minute.
        this.KAFKA_SYSTEM_EXIT_DELAY = rangeValue("kafka.system-exit.delay", Duration.ofSeconds(5), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));

        // The batch completion timeout defaults to 2 minutes, bounded inclusively by 30 seconds
        // and 5 minutes.
        this.BATCH_COMPLETION_TIMEOUT = rangeValue("batch.completion.timeout", Duration.ofMinutes(2), Range.closed(Duration.ofSeconds(30), Duration.ofMinutes(5)));

        this.GRPC_MIN_WORKERS = pf.get("grpc.min-workers", int.class)
                .orElse(0);
        this.GRPC_MAX_WORKERS = pf.get("grpc.max-workers", int.class)
                .orElse(1024);

        this.QUARTZ_SCHEDULER_ID = pf.get("quartz.scheduler.id", String.class)
                .orElse("AUTO");
        // The Quartz keys pass boxed class tokens (Integer.class, Boolean.class) where the other
        // groups pass primitive ones. The field types are the same either way.
        this.QUARTZ_WORKER_POOL_COUNT = pf.get("quartz.worker-pool.count", Integer.class)
                .orElse(10);
        this.QUARTZ_JOBSTORE_TABLE_PREFIX = pf.get("quartz.jobstore.table-prefix", String.class)
                .orElse("qrtz_");
        this.QUARTZ_JOBSTORE_USE_PROPS = pf.get("quartz.jobstore.use-props", Boolean.class)
                .orElse(false);
        this.QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK = pf.get("quartz.jobstore.acquire-triggers-within-lock", Boolean.class)
                .orElse(false);
        this.QUARTZ_JOBSTORE_IS_CLUSTERED = pf.get("quartz.jobstore.is-clustered", Boolean.class)
                .orElse(false);
        this.QUARTZ_CONNECTION_POOL_MIN = pf.get("quartz.connection-pool.min", Integer.class)
                .orElse(1);
        this.QUARTZ_CONNECTION_POOL_MAX = pf.get("quartz.connection-pool.max", Integer.class)
                .orElse(5);
        // The Quartz instance id has no default, unlike the scheduler id, which falls back to
        // "AUTO".
        this.QUARTZ_INSTANCE_ID = pf.get("quartz.instance.id", String.class);
        this.QUARTZ_AUTO_RECOVERY_INTERVAL = pf.get("quartz.auto-recovery.interval", Duration.class)
                .orElse(Duration.ofHours(1));
        // This boolean has no orElse, so reading it can yield no value, and callers must not
        // assume true or false.
        this.QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION = pf.get("quartz.shutdown.wait-for-jobs-completion", boolean.class);
        this.QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED = pf.get("quartz.enforce-disabled-jobs.enabled", boolean.class)
                .orElse(true);

        this.APP_DEV_MODE = pf.get("app.dev.mode", boolean.class)
                .orElse(true);
        this.APP_DNS_QUERY = pf.get("app.dns.query", String.class);
        // The first backoff defaults to 1 second, equal to its lower bound. Together with the max
        // and the count below, it feeds retry().
        this.APP_BACKOFF_RETRY_FIRST = rangeValue("app.backoff-retry.first", Duration.ofSeconds(1), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
        // The max backoff caps each delay retry() computes. It defaults to 1 minute within an
        // inclusive range of 15 seconds to 15 minutes.
        this.APP_BACKOFF_RETRY_MAX = rangeValue("app.backoff-retry.max", Duration.ofMinutes(1), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(15)));
        this.APP_BACKOFF_RETRY_NUM = pf.get("app.backoff-retry.num", int.class)
                .orElse(10);
        this.APP_SENTRY_ENABLED = pf.get("app.sentry.enabled", boolean.class)
                .orElse(true);
        this.APP_USE_SELF_SIGNED_CERTIFICATE = pf.get("app.use.self-signed-certificate", boolean.class)
                .orElse(false);
        this.APP_LOGGING_RESET_TO = pf.get("app.logging.reset-to", String.class);
        this.APP_LOGGING_DRY_RUN = pf.get("app.logging.dry-run", boolean.class)
                .orElse(false);
        this.APP_METRICS_DRY_RUN = pf.get("app.metrics.dry-run", boolean.class)
                .orElse(false);
        this.APP_METRICS_ELK_REPORTER_ENABLED = pf.get("app.metrics.elk-reporter.enabled", boolean.class)
                .orElse(false);
        this.APP_METRICS_INFLUX_REPORTER_ENABLED = pf.get("app.metrics.influx-reporter.enabled", boolean.class)
                .orElse(true);
        this.APP_METRICS_PROMETHEUS_REPORTER_ENABLED = pf.get("app.metrics.prometheus-reporter.enabled", boolean.class)
                .orElse(true);
        this.APP_ALERTS_DRY_RUN = pf.get("app.alerts.dry-run", boolean.class)
                .orElse(false);
        this.APP_EXTERNAL_IP = pf.get("app.external.ip", String.class);
        // The JMX domain falls back to "metrics".
        this.APP_JMX_DOMAIN = pf.get("app.jmx.domain", String.class).orElse("metrics");
        this.APP_DB_MIGRATION_ENABLED = pf.get("app.db-migration.enabled", boolean.class)
                .orElse(true);
        this.APP_DB_MIGRATION_BASELINE = pf.get("app.db-migration.baseline", String.class);
        this.APP_DB_MIGRATION_PATH = pf.get("app.db-migration.path", String.class)
                .orElse("db/sql-migration");
        this.APP_PLATFORM_POOL_SIZE = pf.get("app.platform.pool-size", int.class)
                .orElse(64);
        this.APP_DYNAMIC_PLATFORM_DEFAULT_MAX_SIZE = pf.get("app.dynamic-platform.default-max-size", int.class)
                .orElse(1024);
        this.APP_PLATFORM_MAX_IDLE = rangeValue("app.platform.max-idle", Duration.ofSeconds(1), Range.closed(Duration.ofSeconds(1), Duration.ofHours(1)));
        this.APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT = rangeValue("app.platform.graceful-shutdown-timeout", Duration.ofSeconds(30), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
        this.APP_TIMER_INTERVAL = rangeValue("app.timer.interval", Duration.ofSeconds(15), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
        this.APP_METRICS_BULK_SIZE = pf.get("app.metrics.bulk-size", int.class)
                .orElse(1024);
        this.APP_HEAP_DUMP_ON_OOM_ENABLED = pf.get("app.heap-dump-on-oom.enabled", boolean.class)
                .orElse(true);
        // The fallback directory is the java.io.tmpdir system property as read at construction
        // time.
        this.APP_HEAP_DUMP_DIR = pf.get("app.heap-dump.dir", String.class)
                .orElse(System.getProperty("java.io.tmpdir"));

        this.APP_WAIT_FOR_HEALTHCHECKS_INTERVAL = rangeValue("app.wait-for-healthchecks.interval", Duration.ofSeconds(1), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
        this.APP_WAIT_FOR_HEALTHCHECKS_ENABLED = pf.get("app.wait-for-healthchecks.enabled", boolean.class)
                .orElse(false);
        // The healthcheck wait timeout defaults to 60 seconds, bounded inclusively by 15 seconds
        // and 5 minutes. The polling interval just above it defaults to 1 second.
        this.APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT = rangeValue("app.wait-for-healthchecks.timeout", Duration.ofSeconds(60), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(5)));

        this.APP_DATA_START_CLEAN = pf.get("app.data.start-clean", boolean.class)
                .orElse(false);
        this.APP_SHUTDOWN_HOOK_ENABLED = pf.get("app.shutdown-hook.enabled", boolean.class)
                .orElse(true);
        this.APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED = pf.get("app.clear-config-at-shutdown.enabled", boolean.class)
                .orElse(false);
        this.APP_CFG_DYNAMIC_POLLING_ENABLED = pf.get("app.cfg-dynamic-polling.enabled", boolean.class)
                .orElse(true);
        // List.of() makes the fallback an immutable empty list, which warnInconsistency reads for
        // every key it checks.
        this.DYNAMIC_PROPERTY_KEYS = listOfStrings("dynamic-property-keys")
                .orElse(List.of());
        this.HTTP_POOL_MAX_PER_ROUTE = pf.get("http.pool.max-per-route", int.class)
                .orElse(32);
        this.HTTP_POOL_MAX_SIZE = pf.get("http.pool.max-size", int.class)
                .orElse(256);

        this.HTTP_METRICS_LATENCY_KEY = pf.get("http.metrics.latency-key", String.class)
                .orElse("server-latency");
        this.HTTP_RATE_BARRIER_ACCEPTED_KEY = pf.get("http.rate-barrier.accepted-key", String.class)
                .orElse("http.rate-barrier.accepted");
        this.HTTP_RATE_BARRIER_DEBOUNCED_KEY = pf.get("http.rate-barrier.debounced-key", String.class)
                .orElse("http.rate-barrier.debounced");
        // Header names to mask default to Authorization and X-Api-Key. The cookie list below has
        // no default, and query parameters fall back to password.
        this.HTTP_HEADERS_TO_MASK = listOfStrings("http.headers.to-mask")
                .orElse(Lists.newArrayList("Authorization", "X-Api-Key"));
        this.HTTP_COOKIES_TO_MASK = listOfStrings("http.cookies.to-mask");
        this.HTTP_QUERY_PARAMS_TO_MASK = listOfStrings("http.query-params.to-mask")
                .orElse(Lists.newArrayList("password"));

        // These four pattern lists have no default attached, so an unset key leaves the property
        // without a value rather than with an empty list.
        this.HTTP_METRICS_INBOUND_PATH_MASK = listOfPatterns("http.metrics.inbound-path-mask");
        this.HTTP_METRICS_OUTBOUND_PATH_MASK = listOfPatterns("http.metrics.outbound-path-mask");
        this.HTTP_PROXY = pf.get("http.proxy", String.class);
        this.HTTP_REQUEST_TO_PROXY_PATTERNS = listOfPatterns("http.request-to-proxy.patterns");
        this.MOCK_HTTP_PROXY = pf.get("mock.http.proxy", String.class);
        this.MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS = listOfPatterns("mock.http.request-to-proxy.patterns");

        this.SKIP_PAYLOAD_CHECKSUM_CHECK = pf.get("skip-payload-checksum-check", boolean.class)
                .orElse(false);

        this.SENTRY_ALERTS_FILTER_ENABLED = pf.get("sentry.alerts-filter.enabled", boolean.class)
                .orElse(true);
        // The class list is split on commas by ClassUtils.parseThrowableClasses, while the message
        // and pattern lists below use splitString with "~". The tilde lets single entries contain
        // commas.
        this.SENTRY_ALERTS_EX_CLASSES_TO_IGNORE = pf.getProperty("sentry.alerts.ex.classes.to.ignore")
                .asType(
                        v -> ClassUtils.parseThrowableClasses(v, ","),
                        ""
                );
        // With the "" default, an unset key reaches splitString as an empty string and becomes an
        // empty list. For example, "timeout~reset by peer" becomes two entries.
        this.SENTRY_ALERTS_EX_MSGS_TO_IGNORE = pf.getProperty("sentry.alerts.ex.msgs.to.ignore")
                .asType(
                        v -> splitString(v, "~"),
                        ""
                );
        this.SENTRY_ALERTS_EX_PATTERNS_TO_IGNORE = pf.getProperty("sentry.alerts.ex.patterns.to.ignore")
                .asType(
                        v -> splitString(v, "~"),
                        ""
                );
        this.SENTRY_ALERTS_LOG_MESSAGES_TO_IGNORE = pf.getProperty("sentry.alerts.log.messages.to.ignore")
                .asType(
                        v -> splitString(v, "~"),
                        ""
                );
        this.SENTRY_ALERTS_LOGGERS_TO_IGNORE = pf.getProperty("sentry.alerts.loggers.to.ignore")
                .asType(
                        v -> splitString(v, "~"),
                        ""
                );
        this.REPORT_TO_SENTRY_ON_TIMEOUT_ERROR = pf.get("report-to-sentry.on-timeout-error", boolean.class)
                .orElse(true);
    }

    @Override
    public DynamicPropertyFactory factory() {
        return pf;
    }

    /**
     * @return <code>Retry</code> spec based on provided parameters (e.g. first, max and number of retries)
     */
    @Override
    public Retry retry(Scheduler scheduler) {
        // All three values are read each time retry is called, so a spec built after a property
        // change reflects the new values, while specs built earlier keep the old ones.
        int numRetries = APP_BACKOFF_RETRY_NUM.get();
        Duration firstBackoff = APP_BACKOFF_RETRY_FIRST.get();
        Duration maxBackoff = APP_BACKOFF_RETRY_MAX.get();
        // Reactor's backoff doubles the delay from firstBackoff and caps it at maxBackoff, with
        // jitter, up to numRetries attempts, and then fails as exhausted. With the defaults of 10
        // retries, 1 second and 1 minute, the delays run about 1, 2, 4, 8, 16 and 32 seconds, then
        // 60 seconds for the last four attempts. The delays run on the given scheduler.
        return Retry.backoff(numRetries, firstBackoff)//
                .maxBackoff(maxBackoff)//
                .scheduler(scheduler);
    }

    @Override
    public boolean warnInconsistency(String... cfgs) throws Exception {
        boolean toReturn = false;
        // ArrayUtils.isEmpty treats both a null and an empty varargs array as empty, so calling
        // with no arguments checks only APPLICATION_PROPERTIES.
        ImmutableList<String> names = ArrayUtils.isEmpty(cfgs) ? ImmutableList.of(APPLICATION_PROPERTIES) : ImmutableList.copyOf(cfgs);
        // The child config named core.GIT_CFG is cast to DefaultCompositeConfig, so it must be
        // that type. Each checked file is looked up inside it by name.
        DefaultCompositeConfig gitComposeConfig = (DefaultCompositeConfig) pf.getConfig().getConfig("core.GIT_CFG");
        // The keys of this map are treated as the declared property names. Any raw key outside it,
        // and outside DYNAMIC_PROPERTY_KEYS, is reported.
        Map<String, Object> map = readFieldAsMap();

        for ( String next : names ) {
            // The lookup name joins the application id and the file name with the platform path
            // separator. For example, app id orders and file app.properties give
            // orders/app.properties on Unix.
            Path path = Paths.get(CLOUD_APP_ID.get(), next);
            DefaultSettableConfig config = (DefaultSettableConfig) gitComposeConfig.getConfig(path.toString());
            // A file with no matching child config is skipped silently, so a missing file neither
            // logs nor changes the result.
            if ( Objects.nonNull(config) ) {
                Iterator<String> it = config.getKeys();
                List<String> unknowns = Lists.newArrayList();
                while ( it.hasNext() ) {
                    String key = it.next();
                    // A key counts as unknown only if it is absent from both the declared map and
                    // the dynamic allow-list. A single such key in any file makes the method
                    // return true.
                    if ( !map.containsKey(key) && !DYNAMIC_PROPERTY_KEYS.get().contains(key) ) {
                        unknowns.add(key);
                        toReturn = true;
                    }
                }
                // Unknown keys are logged once per file, next to the full set of declared keys for
                // comparison. Nothing is thrown for them.
                if ( BooleanUtils.isFalse(unknowns.isEmpty()) ) {
                    LOGGER.error("unknown keys: {} in {}", unknowns, map.keySet());
                }
            }
        }

        // The result is true if at least one file held an unknown key. It is false when no file
        // was found or every key was recognised.
        return toReturn;
    }

    @Override
    public String externalIp() {
        // The argument to orElse is evaluated first, so the first call runs the memoized IP fetch
        // even when app.external.ip is set. Later calls reuse the cached result.
        Property<String> prop = APP_EXTERNAL_IP.orElse(ipSupplier.get());
        return prop.get();
    }

    protected List<Pattern> parsePatterns(final String patterns) {
        try {
            // Entries are split on commas and compiled without trimming, so a space after a comma
            // becomes part of the next pattern. For example, "^/api/.*,^/health" yields two
            // patterns, and an empty string yields an empty list.
            return patterns.isEmpty()
                    ? Collections.emptyList()
                    : Arrays.stream(patterns.split(","))
                    .map(Pattern::compile)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // One bad entry, or a null input, discards the whole list, including the entries that
            // compiled, and returns an empty list after logging.
            LOGGER.error("Error on patter init {}", patterns, e);
            return Collections.emptyList();
        }
    }

    protected List<String> splitString(final String value, final String separator) {
        try {
            // String.split treats the separator as a regular expression. Trimming only decides
            // emptiness, so the pieces keep their surrounding spaces. Arrays.asList returns a
            // fixed-size list, so callers cannot add to or remove from the result.
            return value.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(value.split(separator));
        } catch (Exception e) {
            // A null value lands here and yields an empty list. The exception itself is not passed
            // to the logger.
            LOGGER.error("Error on string list parse {}", value);
            return Collections.emptyList();
        }
    }

    // external IP is fetched once and then reused
    private final java.util.function.Supplier<String> ipSupplier = Suppliers.memoize(new Supplier<>() {
        @Override
        public String get() {
            // This passes the enclosing instance, so the lookup can read this object's properties.
            // Guava's memoize caches only a successful result, so if the fetch throws, the next
            // call tries again.
            return PlatformUtil.fetchExternalIp(ApplicationProperties.this);
        }
    });

}
