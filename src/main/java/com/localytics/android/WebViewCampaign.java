package com.localytics.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Container for a web view campaign
 */
abstract class WebViewCampaign extends Campaign
{
	/** Attributes of the web view */
	protected Map<String, String> webViewAttributes;
	/** Path to the local file for this campaign */
	protected Uri localCreativeUri;

	/**
	 * Gets the URI of the local file for this campaign.
	 *
	 * @return local file Uri
	 */
	public Uri getCreativeFilePath()
	{
		return localCreativeUri;
	}

	protected Map<String, String> getWebViewAttributes()
	{
		return webViewAttributes;
	}

	void tagCampaignEvent(final LocalyticsDelegate delegate, final String action)
	{
		try
		{
			final HashMap<String, String> attributes = new HashMap<String, String>();

			attributes.put("Schema Version - Client", String.valueOf(5));
			if (schemaVersion != 0)
			{
				attributes.put("Schema Version - Server", Long.toString(schemaVersion));
			}

			attributes.putAll(getExtraCampaignEventAttributes(action));

			delegate.tagEvent(getConversionEventName(), attributes);
			delegate.upload();
			if (delegate.isLoggingEnabled())
			{
				final StringBuilder sb = new StringBuilder();

				for (Map.Entry<String, String> entry : attributes.entrySet())
				{
					sb.append(" Key = ").append(entry.getKey()).append(", Value = ").append(entry.getValue());
				}

				Localytics.Log.v(String.format("Marketing event tagged successfully.\n   Attributes Dictionary = \n%s", sb.toString()));
			}
		}
		catch (Exception e)
		{
			Localytics.Log.e(String.format("Failed to tag marketing action: %s", action), e);
		}
	}

	protected abstract Map<String, String> getExtraCampaignEventAttributes(String action);
	protected abstract String getConversionEventName();
}
