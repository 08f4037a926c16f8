/*
 * Listener for a FileDeleteTask that keeps the AudioCacheService and the file's name; its onResult
 * does nothing with the result.
 */
package com.mivorio.dev516441.app746246;

final class CacheFileDeleteListener implements FileDeleteTask.DeleteResultListener {
	final AudioCacheService service;

	final String fileName;

	CacheFileDeleteListener(AudioCacheService service, String fileName) {
		this.service = service;
		this.fileName = fileName;
	}

	@Override
	public final void onResult(boolean deleted) {
	}
}
