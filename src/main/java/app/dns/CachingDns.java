/*
 * Resolves hostnames through an ordered list of resolvers, keeps only public IPv4 answers, caches
 * them, and hands anything it cannot or should not resolve to a fallback Dns. Concurrent lookups
 * for one host share one FutureTask in inFlight: the thread that inserts it runs resolveFresh, and
 * the others wait for its result. A resolver that throws, or that answers only with private IPv4
 * addresses, is blocked for a fixed period. While the poison check is enabled, a pass in which no
 * tried resolver answered grows a shared exponential backoff, and during it the resolvers are
 * skipped. After each fresh resolution, a background task asks the fallback whether it returns a
 * private IPv4 address for the host and records the answer in a bounded poisoned set, and reset()
 * bumps a generation so passes already running cannot reapply blocks or backoff.
 */
package app.dns;

import app.network.NetworkErrorClassifier;

import okhttp3.Dns;

import app.util.Clock;

import java.io.InterruptedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class CachingDns implements Dns {
    /**
     * Used when the constructor receives a null PoisonCheck, so backoff after failed passes is
     * allowed by default.
     */
    public static final PoisonCheck DEFAULT_POISON_CHECK = () -> true;

    private static final Pattern IPV4_PATTERN = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final int MAX_CONCURRENT_CHECKS = 2;
    private final DohDns delegate;
    private final List resolvers;
    private final PoisonCheck poisonCheck;
    /**
     * Hosts whose fallback answer contained a private IPv4 address. The map is access-ordered, so
     * after it passes 200 entries the least recently used host is evicted. LinkedHashMap is not
     * thread-safe, so every use goes through synchronized(poisoned).
     */
    private final Map poisoned = new LinkedHashMap(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 200;
        }
    };
    private final Dns fallback;
    private final DnsCache cache;
    private final Executor executor;
    private final EnabledCheck enabledCheck;
    private final Clock clock;
    /**
     * Per-resolver block deadline on clock.now()'s scale, indexed like resolvers; zero means not
     * blocked. Guarded by the instance lock.
     */
    private final long[] blockedUntil;
    // Lookups currently running, so concurrent requests for one host share a single resolution
    private final ConcurrentHashMap inFlight = new ConcurrentHashMap();
    /**
     * failureCount counts consecutive failed passes, retryAfter is the time before which passes
     * are skipped, and generation is bumped by reset(); all three are read and written under the
     * instance lock.
     */
    private int failureCount;
    private long retryAfter;
    private int generation;

    public interface EnabledCheck {
        boolean isEnabled();
    }

    public interface PoisonCheck {
        boolean isEnabled();
    }

    /**
     * delegate may be null, and delegateLookup then returns an empty list. resolvers is copied, so
     * blockedUntil's length matches the list this class actually iterates.
     */
    public CachingDns(List resolvers, Dns fallback, DnsCache cache, Clock clock, EnabledCheck enabledCheck, Executor executor, DohDns delegate, PoisonCheck poisonCheck) {
        this.delegate = delegate;
        this.poisonCheck = poisonCheck != null ? poisonCheck : DEFAULT_POISON_CHECK;
        this.resolvers = new ArrayList(resolvers);
        this.fallback = fallback;
        this.cache = cache;
        this.clock = clock;
        this.enabledCheck = enabledCheck;
        this.executor = executor;
        this.blockedUntil = new long[this.resolvers.size()];
    }

    @Override
    public List lookup(String hostname) throws UnknownHostException {
        // Disabled mode, IP literals, host:port strings and single-label names bypass the cache
        // and the resolvers entirely.
        if (!this.enabledCheck.isEnabled() || !looksLikeHostname(hostname)) {
            return this.fallback.lookup(hostname);
        }
        List cached = this.cache.get(hostname, this.clock.now());
        if (cached != null) {
            return cached;
        }
        return resolveAllowingRetry(hostname);
    }

    private List resolveAllowingRetry(String hostname) {
        return resolveCoalesced(hostname, true);
    }

    /**
     * With retry true, a waiter that receives a result from an interrupted owner runs one
     * resolution of its own with retry false, so it can never loop more than once.
     */
    private List resolveCoalesced(String hostname, boolean retry) {
        // A task is built on every call, but only the thread whose putIfAbsent wins runs it; the
        // others discard theirs and wait on the existing one.
        FutureTask created = new FutureTask(() -> resolveFresh(hostname));
        FutureTask existing = (FutureTask) this.inFlight.putIfAbsent(hostname, created);
        boolean owner = existing == null;
        FutureTask task = owner ? created : existing;
        if (owner) {
            try {
                // The owner runs the task on its own thread. The finally block removes it so later
                // lookups start fresh, and remove(key, value) leaves a newer task for the same
                // host untouched.
                task.run();
            } finally {
                this.inFlight.remove(hostname, task);
            }
        }
        try {
            LookupResult result = (LookupResult) task.get();
            // The third field is true only when the owner's resolver pass was interrupted. Owners
            // and second attempts return the result as it is, and getAddresses rethrows a stored
            // UnknownHostException.
            if (owner || !result.poisoned || !retry) {
                return result.getAddresses();
            }
            // The finished task is dropped so the retry inserts a new one instead of reading the
            // same interrupted result.
            this.inFlight.remove(hostname, task);
            return resolveCoalesced(hostname, false);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the wait as an UnknownHostException, the
            // only checked type lookup declares.
            Thread.currentThread().interrupt();
            throw sneakyThrow(newUnknownHostException(hostname, e));
        } catch (ExecutionException e2) {
            // Unchecked causes from resolveFresh are rethrown as they are; any other checked cause
            // is wrapped in an UnknownHostException for the host.
            Throwable cause = e2.getCause();
            if (cause instanceof UnknownHostException) {
                throw sneakyThrow(cause);
            }
            if (cause instanceof RuntimeException) {
                throw ((RuntimeException) cause);
            }
            if (cause instanceof Error) {
                throw ((Error) cause);
            }
            throw sneakyThrow(newUnknownHostException(hostname, cause));
        }
    }

    private static UnknownHostException newUnknownHostException(String hostname, Throwable cause) {
        UnknownHostException exception = new UnknownHostException(hostname);
        exception.initCause(cause);
        return exception;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call sites, so callers can write throw
        // sneakyThrow(...), and this method never returns normally.
        throw (T) thrown;
    }

    private LookupResult resolveFresh(String hostname) {
        // Checked again inside the task because another lookup may have cached the host between
        // lookup's miss and this task starting.
        List cached = this.cache.get(hostname, this.clock.now());
        if (cached != null) {
            return new LookupResult(cached, null, false);
        }
        boolean[] interrupted = {false};
        List resolved = queryResolvers(hostname, interrupted);
        if (resolved != null) {
            this.cache.put(hostname, resolved, this.clock.now());
            // The background poison check runs only after a fresh resolver answer, not after cache
            // hits or fallback results.
            checkInBackground(hostname);
            return new LookupResult(resolved, null, false);
        }
        // An interrupted pass says nothing about the host, so its poisoned entry is kept;
        // otherwise the resolvers gave no usable answer and the entry is cleared.
        if (!interrupted[0]) {
            recordPoisoned(hostname, false);
        }
        try {
            // The interrupt flag travels in the result so that threads waiting on this task can
            // retry.
            return new LookupResult(this.fallback.lookup(hostname), null, interrupted[0]);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // lookup() may throw UnknownHostException without declaring it
            if (e instanceof UnknownHostException) {
                return new LookupResult(null, (UnknownHostException) e, interrupted[0]);
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns true when the fallback returns any private IPv4 address for the host; a null result
     * or any exception counts as not poisoned.
     */
    private boolean isPoisoned(String hostname) {
        try {
            List results = this.fallback.lookup(hostname);
            if (results != null) {
                for (InetAddress addr : (List<InetAddress>) results) {
                    if ((addr instanceof Inet4Address) && NetworkErrorClassifier.isPrivateAddress(addr)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Holds either addresses or failure. getAddresses rethrows the failure, so every thread
     * waiting on the shared task sees the same exception.
     */
    private static final class LookupResult {
        final List addresses;
        final UnknownHostException failure;
        final boolean poisoned;

        LookupResult(List addresses, UnknownHostException failure, boolean poisoned) {
            this.addresses = addresses;
            this.failure = failure;
            this.poisoned = poisoned;
        }

        List getAddresses() {
            UnknownHostException exception = this.failure;
            if (exception != null) {
                throw sneakyThrow(exception);
            }
            return this.addresses;
        }
    }

    /**
     * failed marks the resolver for blocking, and interrupted stops the whole pass. A result that
     * is neither, with an empty list, means the resolver answered but had no public IPv4 address.
     */
    private static final class QueryOutcome {
        final List addresses;
        final boolean failed;
        final boolean interrupted;

        QueryOutcome(List addresses, boolean failed) {
            this(addresses, failed, false);
        }

        static QueryOutcome interruptedOutcome() {
            return new QueryOutcome(Collections.emptyList(), false, true);
        }

        private QueryOutcome(List addresses, boolean failed, boolean interrupted) {
            this.addresses = addresses;
            this.failed = failed;
            this.interrupted = interrupted;
        }
    }

    /**
     * Returns the first non-empty public IPv4 list, or null when backing off, when interrupted, or
     * when no resolver yielded one. interrupted[0] tells the caller which kind of null it got.
     */
    private List queryResolvers(String hostname, boolean[] interrupted) {
        int startFailures;
        int gen;
        // The backoff state and generation are read once under the lock, and the rest of the pass
        // runs unlocked on this snapshot.
        synchronized (this) {
            if (this.clock.now() < this.retryAfter) {
                startFailures = -1;
            } else {
                startFailures = this.failureCount;
            }
            gen = this.generation;
        }
        if (startFailures < 0) {
            return null;
        }
        int n = this.resolvers.size();
        // After earlier failed passes, the start point moves around the list. For example, n=3 and
        // failureCount=4 give start 1 and the order 1, 2, 0.
        boolean rotate = startFailures > 0;
        int start = (!rotate || n <= 0) ? 0 : startFailures % n;
        boolean rotating = rotate;
        boolean cleared = false;
        int attempted = 0;
        for (int j = 0; j < n; j++) {
            int i = (start + j) % n;
            if (!isBlocked(i)) {
                attempted++;
                QueryOutcome outcome = queryOnce((Dns) this.resolvers.get(i), hostname);
                if (outcome.interrupted) {
                    Thread.currentThread().interrupt();
                    interrupted[0] = true;
                    return null;
                }
                if (outcome.failed) {
                    markBlocked(i, gen);
                    // While rotating, the pass stops at the first failure, so each pass probes one
                    // resolver; once any resolver answers, rotating is switched off.
                    if (rotating) {
                        break;
                    }
                } else {
                    // The first answer that is not a failure clears the backoff even if it is
                    // empty, and an empty answer lets the loop go on to the next resolver.
                    if (!cleared) {
                        resetBackoff();
                        cleared = true;
                        rotating = false;
                    }
                    if (!outcome.addresses.isEmpty()) {
                        return outcome.addresses;
                    }
                }
            }
        }
        // Backoff grows only when some resolver was tried and none answered. A pass in which every
        // resolver was blocked leaves the backoff unchanged.
        if (attempted > 0 && !cleared) {
            maybeBackoff(gen);
        }
        return null;
    }

    private static QueryOutcome queryOnce(Dns resolver, String hostname) {
        List addresses = new ArrayList();
        boolean filtered = false;
        try {
            List resolved = resolver.lookup(hostname);
            if (resolved != null) {
                for (InetAddress addr : (List<InetAddress>) resolved) {
                    if (addr instanceof Inet4Address) {
                        if (NetworkErrorClassifier.isPrivateAddress(addr)) {
                            filtered = true;
                        } else {
                            addresses.add(addr);
                        }
                    }
                }
            }
            boolean failed = addresses.isEmpty() && filtered;
            return new QueryOutcome(addresses, failed);
        } catch (Exception e) {
            if (isInterruption(e)) {
                return QueryOutcome.interruptedOutcome();
            }
            // An UnknownHostException only counts as a resolver failure when it has a cause
            if (e instanceof UnknownHostException) {
                return new QueryOutcome(addresses, e.getCause() != null);
            }
            // Any other exception blocks the resolver.
            return new QueryOutcome(addresses, true);
        }
    }

    /**
     * Counts the current thread's interrupt flag, an InterruptedException anywhere in the cause
     * chain, or an InterruptedIOException whose message is "interrupted". SocketTimeoutException
     * extends InterruptedIOException, so it is excluded and timeouts stay ordinary failures.
     */
    static boolean isInterruption(Throwable t) {
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        // Stops when a throwable is its own cause, so a self-referencing chain cannot loop
        // forever.
        for (Throwable cur = t; cur != null; cur = cur.getCause() == cur ? null : cur.getCause()) {
            if (cur instanceof InterruptedException) {
                return true;
            }
            if ((cur instanceof InterruptedIOException) && !(cur instanceof SocketTimeoutException) && "interrupted".equals(cur.getMessage())) {
                return true;
            }
        }
        return false;
    }

    private synchronized boolean isBlocked(int i) {
        return this.clock.now() < this.blockedUntil[i];
    }

    /**
     * A pass that started before reset() must not re-block a resolver that reset() has just
     * cleared.
     */
    private synchronized void markBlocked(int i, int gen) {
        if (gen != this.generation) {
            return;
        }
        // The resolver stays blocked for a fixed 60000 clock units from now.
        this.blockedUntil[i] = this.clock.now() + 60000;
    }

    /**
     * A PoisonCheck that throws is treated as enabled.
     */
    private boolean isPoisonCheckEnabled() {
        try {
            return this.poisonCheck.isEnabled();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * If the executor rejects the task, the host simply stays unchecked until its next fresh
     * resolution.
     */
    private void checkInBackground(String hostname) {
        try {
            this.executor.execute(() -> {
                checkPoison(hostname);
            });
        } catch (RuntimeException e) {
        }
    }

    private void checkPoison(String hostname) {
        recordPoisoned(hostname, isPoisoned(hostname));
    }

    /**
     * Returns false whenever the feature is disabled, whatever the map holds.
     */
    public boolean isHostPoisoned(String hostname) {
        if (!this.enabledCheck.isEnabled()) {
            return false;
        }
        synchronized (this.poisoned) {
            return this.poisoned.containsKey(hostname);
        }
    }

    /**
     * Returns an empty list instead of throwing when there is no delegate, the feature is
     * disabled, a backoff is running, or the delegate returns null or throws an unchecked
     * exception.
     */
    public List delegateLookup(String hostname) {
        List result;
        try {
            if (this.delegate == null || !this.enabledCheck.isEnabled() || isBackingOff() || (result = this.delegate.lookup(hostname)) == null) {
                return Collections.emptyList();
            }
            return result;
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    private void recordPoisoned(String hostname, boolean value) {
        synchronized (this.poisoned) {
            if (value) {
                this.poisoned.put(hostname, Boolean.TRUE);
            } else {
                this.poisoned.remove(hostname);
            }
        }
    }

    /**
     * While the poison check is disabled, failed passes never start or extend a backoff.
     */
    private void maybeBackoff(int expectedGen) {
        if (!isPoisonCheckEnabled()) {
            return;
        }
        advanceBackoff(expectedGen);
    }

    // Ignores failures from an older generation or while a backoff is still running
    private synchronized void advanceBackoff(int expectedGen) {
        long now = this.clock.now();
        // Ignoring failures during a running backoff keeps passes that finish together from
        // counting more than once.
        if (expectedGen != this.generation || now < this.retryAfter) {
            return;
        }
        // The count saturates instead of wrapping negative, because a negative count would collide
        // with queryResolvers' -1 sentinel.
        if (this.failureCount < Integer.MAX_VALUE) {
            int i = this.failureCount + 1;
            this.failureCount = i;
        }
        this.retryAfter = now + backoffDelay(this.failureCount);
    }

    private synchronized boolean isBackingOff() {
        return this.clock.now() < this.retryAfter;
    }

    private synchronized void resetBackoff() {
        this.failureCount = 0;
        this.retryAfter = 0L;
    }

    /**
     * The delay doubles from 60000 for each failure after the first and is capped: 0 or 1 gives
     * 60000, 2 gives 120000, 3 gives 240000, 4 gives 480000, and 5 or more gives 600000.
     */
    static long backoffDelay(int failures) {
        long delay = 60000;
        for (int i = 1; i < failures && delay < 600000; i++) {
            delay *= 2;
        }
        return Math.min(delay, 600000L);
    }

    /**
     * Bumping generation makes passes already running ignore their results in markBlocked and
     * advanceBackoff. The cache and the poisoned set are left unchanged.
     */
    public synchronized void reset() {
        this.generation++;
        this.failureCount = 0;
        this.retryAfter = 0L;
        Arrays.fill(this.blockedUntil, 0L);
    }

    /**
     * 58 and 46 are the chars ':' and '.'. A host passes only with no colon, no dotted-quad form,
     * and a first dot that is neither its first nor its last character: "example.com" passes,
     * while "localhost", ".com", "a." and "[::1]" do not.
     */
    static boolean looksLikeHostname(String hostname) {
        if (hostname.indexOf(58) < 0) {
            if (IPV4_PATTERN.matcher(hostname).matches()) {
                return false;
            }
            int dot = hostname.indexOf(46);
            return dot > 0 && dot < hostname.length() - 1;
        }
        return false;
    }

    /**
     * Two daemon threads share a 32-slot queue, and DiscardPolicy silently drops tasks beyond
     * that. Core threads may time out, so idle threads exit after 30 seconds.
     */
    public static Executor newCheckExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_CONCURRENT_CHECKS, MAX_CONCURRENT_CHECKS, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(32), runnable -> {
            return newDaemonThread(runnable);
        }, new ThreadPoolExecutor.DiscardPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static Thread newDaemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "dns-poison-check");
        thread.setDaemon(true);
        return thread;
    }
}
