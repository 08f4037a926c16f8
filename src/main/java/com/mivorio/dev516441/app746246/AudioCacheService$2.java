package com.mivorio.dev516441.app746246;

final class AudioCacheService$2 implements FileDeleteTask.DeleteResultListener {
	final AudioCacheService service;

	final String val$fileName;

	AudioCacheService$2(AudioCacheService audiocacheservice, String s) {
		service = audiocacheservice;
		val$fileName = s;
	}

	@Override
	public final void onResult(boolean deleted) {
	}
}
