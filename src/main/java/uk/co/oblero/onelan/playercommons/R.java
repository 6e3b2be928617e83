package uk.co.oblero.onelan.playercommons;

/**
 * Master include for String's and Id's
 */
public final class R {
	public static final class string {

		public static final int app_name = 2131099768;
		public static final int SupportContactEmail = 2131099736;
		public static final int CompanyNameLong = 2131099731;
		public static final int CompanyNameShort = 2131099732;
		public static final int Contact = 2131099733;
		public static final int CopyrightNotice = 2131099734;
	}
}
