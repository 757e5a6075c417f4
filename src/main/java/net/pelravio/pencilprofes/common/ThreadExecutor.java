package net.pelravio.pencilprofes.common;

import java.util.concurrent.Executor;

/**
 * The executor that background work (interactors) runs on, bound by ApplicationModule.
 */
public interface ThreadExecutor extends Executor {
}
