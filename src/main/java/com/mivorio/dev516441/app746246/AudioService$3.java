package com.mivorio.dev516441.app746246;

final class AudioService$3 implements Runnable {
	final AudioService service;

	final String val$fileName;

	AudioService$3(AudioService audioservice, String s) {
		service = audioservice;
		val$fileName = s;
	}

	@Override
	public final void run() {
		service.handleFileName(val$fileName);
	}
}
