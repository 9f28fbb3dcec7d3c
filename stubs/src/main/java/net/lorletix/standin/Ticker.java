// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread, ticking 20 times a second, and the thread pool for asynchronous work. Main-thread
 * tasks (global, entity and Bukkit scheduler) are kept by the tick they are due at; actions from the
 * console run on the main thread between ticks. Knows when nothing is left to do soon
 * ({@link #idle()}), so that an action can wait for everything it set off.
 */
final class Ticker implements BukkitScheduler {

    /** Milliseconds per tick. */
    static final long TICK_MILLIS = 50;
    /** Ticks ahead within which a due main-thread task still counts as work to wait for. */
    private static final long HORIZON_TICKS = 3;

    private final Output output;
    private final Thread main;
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final PriorityQueue<MainTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((MainTask t) -> t.due).thenComparingLong(t -> t.sequence));
    private final AtomicLong sequence = new AtomicLong();
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("Async task"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Async timer"));
    private final Set<AsyncTask> asyncTasks = ConcurrentHashMap.newKeySet();
    /** Work under way off the main thread (async tasks and actions), and main-thread jobs queued or running. */
    private final AtomicInteger busy = new AtomicInteger();
    /** Changes each time work starts, ends or is queued, so an idle check can tell it saw a still moment. */
    private final AtomicLong activity = new AtomicLong();
    private volatile long tick;
    private volatile boolean running = true;

    Ticker(Output output) {
        this.output = output;
        this.main = new Thread(this::loop, "Server thread");
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    void start() {
        main.start();
    }

    /** Whether the caller is on the main thread. */
    boolean onMain() {
        return Thread.currentThread() == main;
    }

    /** Current tick. */
    long tick() {
        return tick;
    }

    // ---- main thread -----------------------------------------------------------------------

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                long wait = next - System.nanoTime();
                Runnable job = wait > 0 ? jobs.poll(wait, TimeUnit.NANOSECONDS) : jobs.poll();
                if (job != null) {
                    runJob(job);
                    continue;
                }
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                break;
            }
            next += TimeUnit.MILLISECONDS.toNanos(TICK_MILLIS);
            tick++;
            runDue();
        }
        // Jobs left when stopping still run, so nobody waits for ever on them.
        for (Runnable job; (job = jobs.poll()) != null; ) {
            runJob(job);
        }
    }

    private void runJob(Runnable job) {
        activity.incrementAndGet();
        try {
            job.run();
        } catch (Throwable failure) {
            report("a server action", failure);
        } finally {
            busy.decrementAndGet();
            activity.incrementAndGet();
        }
    }

    private void runDue() {
        List<MainTask> due = new ArrayList<>();
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peek().due <= tick) {
                due.add(queue.poll());
            }
        }
        if (due.isEmpty()) {
            return;
        }
        activity.incrementAndGet();
        // Busy while they run, so that an action waiting for idle also waits for its follow-ups.
        busy.incrementAndGet();
        try {
            for (MainTask task : due) {
                if (task.cancelled) {
                    continue;
                }
                task.execute();
                if (task.period > 0 && !task.cancelled) {
                    task.due = tick + task.period;
                    add(task);
                }
            }
        } finally {
            busy.decrementAndGet();
            activity.incrementAndGet();
        }
    }

    private void add(MainTask task) {
        synchronized (queue) {
            queue.add(task);
        }
        activity.incrementAndGet();
    }

    void report(String what, Throwable failure) {
        output.line("[server] ", "WARNING Exception in " + what + ": " + failure);
        failure.printStackTrace();
    }

    /** Runs a job on the main thread as soon as possible (now, if already there). */
    CompletableFuture<Void> execute(Runnable job) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable wrapped = () -> {
            try {
                job.run();
                done.complete(null);
            } catch (Throwable failure) {
                done.completeExceptionally(failure);
                throw failure;
            }
        };
        if (onMain()) {
            wrapped.run();
            return done;
        }
        busy.incrementAndGet();
        activity.incrementAndGet();
        if (!running) {
            // Stopped: run on the caller, so nothing hangs.
            runJob(wrapped);
            return done;
        }
        jobs.add(wrapped);
        return done;
    }

    /** Runs a job on the main thread and waits for it. */
    void executeAndWait(Runnable job) {
        CompletableFuture<Void> done = execute(job);
        try {
            done.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException failed) {
            // Already reported by the main thread.
        }
    }

    /** Runs work off the main thread, counted as busy until it ends. */
    void background(Runnable work) {
        busy.incrementAndGet();
        activity.incrementAndGet();
        pool.execute(() -> {
            try {
                work.run();
            } catch (Throwable failure) {
                report("a server action", failure);
            } finally {
                busy.decrementAndGet();
                activity.incrementAndGet();
            }
        });
    }

    /** A main-thread task; an entity task also has an owner that must still be online. */
    MainTask schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period,
                      StandinPlayer owner, Runnable retired) {
        MainTask task = new MainTask(plugin, body, period, owner, retired);
        task.due = tick + Math.max(1, delay);
        add(task);
        return task;
    }

    /** A task kept by the main thread. */
    final class MainTask implements ScheduledTask, BukkitTask {

        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private final StandinPlayer owner;
        private final Runnable retired;
        private final long sequence = Ticker.this.sequence.incrementAndGet();
        private volatile long due;
        private volatile boolean cancelled;

        private MainTask(Plugin plugin, Consumer<ScheduledTask> body, long period, StandinPlayer owner,
                         Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.owner = owner;
            this.retired = retired;
        }

        private void execute() {
            try {
                if (owner != null && !owner.isOnline()) {
                    // The entity is gone: the retired callback runs instead, once.
                    cancelled = true;
                    if (retired != null) {
                        retired.run();
                    }
                    return;
                }
                body.accept(this);
            } catch (Throwable failure) {
                report("a task of " + plugin.getName(), failure);
            }
        }

        @Override
        public Plugin getOwningPlugin() {
            return plugin;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (queue) {
                queue.remove(this);
            }
            activity.incrementAndGet();
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    // ---- schedulers ------------------------------------------------------------------------

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, ignored -> task.run(), 1, 0, null, null);
    }

    /** The global region scheduler: main-thread tasks, delays in ticks. */
    final GlobalRegionScheduler global = new GlobalRegionScheduler() {
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return schedule(plugin, task, 1, 0, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            return schedule(plugin, task, delayTicks, 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                            long periodTicks) {
            return schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks), null, null);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            cancelMain(plugin, false);
        }
    };

    /** The asynchronous scheduler: the thread pool, delays in time units. */
    final AsyncScheduler async = new AsyncScheduler() {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return startAsync(plugin, task, 0, 0);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            return startAsync(plugin, task, unit.toNanos(delay), 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay,
                                            long period, TimeUnit unit) {
            return startAsync(plugin, task, unit.toNanos(initialDelay), unit.toNanos(period));
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            cancelAsync(plugin);
        }
    };

    /** Cancels a plugin's main-thread tasks: global ones, or all (entity ones too) when disabled. */
    void cancelMain(Plugin plugin, boolean entityToo) {
        synchronized (queue) {
            queue.removeIf(task -> {
                boolean drop = task.plugin == plugin && (entityToo || task.owner == null);
                if (drop) {
                    task.cancelled = true;
                }
                return drop;
            });
        }
        activity.incrementAndGet();
    }

    private AsyncTask startAsync(Plugin plugin, Consumer<ScheduledTask> body, long delayNanos, long periodNanos) {
        AsyncTask task = new AsyncTask(plugin, body, periodNanos);
        asyncTasks.add(task);
        task.nextRun = System.nanoTime() + delayNanos;
        activity.incrementAndGet();
        if (delayNanos <= 0 && periodNanos <= 0) {
            task.fire();
        } else if (periodNanos <= 0) {
            task.future = timer.schedule(task::fire, delayNanos, TimeUnit.NANOSECONDS);
        } else {
            task.future = timer.scheduleAtFixedRate(task::fire, Math.max(0, delayNanos), periodNanos,
                    TimeUnit.NANOSECONDS);
        }
        return task;
    }

    /** Cancels every asynchronous task of a plugin. */
    void cancelAsync(Plugin plugin) {
        for (AsyncTask task : asyncTasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** A task run by the thread pool. */
    private final class AsyncTask implements ScheduledTask {

        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private volatile ScheduledFuture<?> future;
        private volatile long nextRun;
        private volatile boolean cancelled;

        private AsyncTask(Plugin plugin, Consumer<ScheduledTask> body, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
        }

        /** Hands one run to the pool; counted as busy from now until it ends. */
        private void fire() {
            if (cancelled) {
                return;
            }
            busy.incrementAndGet();
            activity.incrementAndGet();
            nextRun = period > 0 ? System.nanoTime() + period : Long.MAX_VALUE;
            try {
                pool.execute(() -> {
                    try {
                        if (!cancelled) {
                            body.accept(this);
                        }
                    } catch (Throwable failure) {
                        report("an asynchronous task of " + plugin.getName(), failure);
                    } finally {
                        if (period <= 0) {
                            asyncTasks.remove(this);
                        }
                        busy.decrementAndGet();
                        activity.incrementAndGet();
                    }
                });
            } catch (java.util.concurrent.RejectedExecutionException stopped) {
                busy.decrementAndGet();
                asyncTasks.remove(this);
            }
        }

        @Override
        public Plugin getOwningPlugin() {
            return plugin;
        }

        @Override
        public void cancel() {
            cancelled = true;
            ScheduledFuture<?> scheduled = future;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
            asyncTasks.remove(this);
            activity.incrementAndGet();
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    // ---- idleness and stopping -------------------------------------------------------------

    /**
     * Whether nothing is under way: no action or asynchronous task running, no main-thread job
     * queued, no main-thread task due within {@value #HORIZON_TICKS} ticks and no asynchronous task
     * due within as long.
     */
    boolean idle() {
        if (busy.get() > 0 || !jobs.isEmpty()) {
            return false;
        }
        synchronized (queue) {
            MainTask first = queue.peek();
            if (running && first != null && first.due <= tick + HORIZON_TICKS) {
                return false;
            }
        }
        long soon = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(HORIZON_TICKS * TICK_MILLIS);
        for (AsyncTask task : asyncTasks) {
            if (!task.cancelled && task.nextRun <= soon) {
                return false;
            }
        }
        return true;
    }

    /** Waits (up to {@code timeoutMillis}) until {@link #idle()} holds twice in a row with no activity between. */
    void awaitIdle(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int still = 0;
        while (System.currentTimeMillis() < deadline) {
            long before = activity.get();
            boolean idle = idle();
            if (idle && activity.get() == before) {
                if (++still >= 3) {
                    return;
                }
            } else {
                still = 0;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Waits until {@code ticks} more ticks have passed. */
    void awaitTicks(long ticks) {
        long target = tick + ticks;
        long deadline = System.currentTimeMillis() + ticks * TICK_MILLIS + 10_000;
        while (running && tick < target && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Stops the main thread (after its queued jobs) and the pool (waiting a little for running tasks). */
    void stop() {
        running = false;
        if (!onMain()) {
            // Woken with an empty job rather than interrupted: an interrupt could reach plugin code
            // (a database file) still running on the main thread.
            busy.incrementAndGet();
            jobs.add(() -> { });
            try {
                main.join(10_000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        timer.shutdownNow();
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        synchronized (queue) {
            queue.clear();
        }
        asyncTasks.clear();
    }
}
