/*
 * Groups Android resource ids into nested classes for strings, integers and booleans. Each field
 * holds an id, not the resource's value, so callers must resolve it through the platform's
 * resource lookup. Some fields are assigned inline and others in static blocks.
 */
package com.alvavex.fulfillmentkit;

public final class Resources2 {
	public static final class StringRes {
        public static final int brand_api_key;
        public static final int brand_app_name;
        public static final int brand_id;
        public static final int service_plus_url;
        public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;

		static {
            brand_api_key = R.string.brand_api_key;
            brand_app_name = R.string.brand_app_name;
            brand_id = R.string.brand_id;
            service_plus_url = R.string.service_plus_url;
		}
	}

	public static final class IntegerRes {
        public static final int cancel_button_image_alpha = R.integer.cancel_button_image_alpha;
        public static final int max_request_size;
        public static final int status_bar_notification_info_maxnum = R.integer.status_bar_notification_info_maxnum;

		static {
            max_request_size = R.integer.max_request_size;
		}
	}

	/**
	 * Despite the name, every field here is a boolean resource id, including one unrelated to
	 * stores.
	 */
	public static final class StoreRes {
        public static final int abc_action_bar_embed_tabs = R.bool.abc_action_bar_embed_tabs;
        public static final int store_amazon;
        public static final int store_google;

		static {
            store_amazon = R.bool.store_amazon;
            store_google = R.bool.store_google;
		}
	}
}
