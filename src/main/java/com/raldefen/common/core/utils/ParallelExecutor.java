package com.raldefen.common.core.utils;

import com.raldefen.common.core.exception.SysEx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs submitted tasks on a pool of named threads; await waits for all of them, shuts the pool
 * down and throws the first task failure.
 */
public class ParallelExecutor {
  private final ExecutorService executor;
  private final List<Future<?>> futures = new ArrayList<>();

  public ParallelExecutor(String name, int threads) {
    AtomicInteger threadNo = new AtomicInteger();
    this.executor = Executors.newFixedThreadPool(Math.max(1, threads),
        task -> new Thread(task, name + "-" + threadNo.incrementAndGet()));
  }

  public void submit(Runnable task) {
    futures.add(executor.submit(task));
  }

  public void await() {
    try {
      for (Future<?> future : futures) {
        future.get();
      }
    } catch (ExecutionException e) {
      throw SysEx.handle(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw SysEx.handle(e);
    } finally {
      executor.shutdownNow();
    }
  }
}
