package com.galrezo.miniprogram;

public final class R {
	private R() {
	}

	public final static class xml {
		private xml() {
		}

		public static int miniprogram_file_paths = 2131886086;
	}
}
