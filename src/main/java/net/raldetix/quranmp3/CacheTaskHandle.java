package net.raldetix.quranmp3;

/**
 * Handle of a running cache task, kept so the task could be told apart later. It has no members.
 */
public interface CacheTaskHandle {
}
