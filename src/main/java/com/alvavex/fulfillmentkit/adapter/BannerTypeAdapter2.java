/*
 * Converts Banner objects to and from a JSON object that has image and link string fields. Reading
 * is lenient: unknown names are skipped, and a field whose value cannot be read as a string is set
 * to null.
 */
package com.alvavex.fulfillmentkit.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvavex.fulfillmentkit.model.Banner;

import java.io.IOException;

public class BannerTypeAdapter2 extends TypeAdapter<Banner> {
	public void writeBanner(JsonWriter out, Banner value) throws IOException {
		out.beginObject();

		// JsonWriter writes a JSON null when the string passed to value is null, so a Banner
		// without an image still produces an image key.
		out.name("image").value(value.getImage());
		out.name("link").value(value.getLink());
		
		out.endObject();
	}

	public Banner readBanner(JsonReader in) throws IOException {
		Banner banner = new Banner();

		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			
			switch (name) {
			case "image":
				try {
					// nextString also accepts a JSON number and returns its text, but it throws
					// IllegalStateException for null, objects, arrays and booleans.
					banner.setImage(in.nextString());
				} catch (IllegalStateException e) {
					banner.setImage(null);
					// The value is skipped because nothing was consumed when nextString threw,
					// which keeps the reader aligned on the next name.
					in.skipValue();
				}
				break;
			case "link":
				try {
					banner.setLink(in.nextString());
				} catch (IllegalStateException e) {
					banner.setLink(null);
					in.skipValue();
				}
				break;
			default:
				// Unknown keys are consumed whole, including nested objects, so extra server
				// fields do not break parsing.
				in.skipValue();
			}
		}

		in.endObject();

		return banner;
	}

	@Override
	public void write(JsonWriter out, Banner value) throws IOException {
		writeBanner(out, value);
	}

	@Override
	public Banner read(JsonReader in) throws IOException {
		return readBanner(in);
	}
}
