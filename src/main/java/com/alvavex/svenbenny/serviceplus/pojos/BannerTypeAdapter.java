/*
 * Converts Banner to and from a JSON object with "image" and "link" members, leaving a field null
 * on read when its value is not a string.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

@Deprecated
public class BannerTypeAdapter extends TypeAdapter<Banner> {

	@Override
	public void write(JsonWriter out, Banner value) throws IOException {
		out.beginObject();
		out.name("image").value(value.getImage());
		out.name("link").value(value.getLink());
		out.endObject();
	}

	@Override
	public Banner read(JsonReader reader) throws IOException {
		Banner banner = new Banner();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			switch (name) {
			case "image":
				// nextString throws IllegalStateException for JSON null, objects and arrays; the
				// catch keeps null and skips the value so reading goes on, e.g.
				// {"image":null,"link":"x"} gives image null and link "x".
				try {
					banner.image = reader.nextString();
				} catch (IllegalStateException e) {
					banner.image = null;
					reader.skipValue();
				}
				break;
			case "link":
				try {
					banner.link = reader.nextString();
				} catch (IllegalStateException e) {
					banner.link = null;
					reader.skipValue();
				}
				break;
			// Unknown members are skipped so extra keys do not break parsing.
			default:
				reader.skipValue();
				break;
			}
		}

		reader.endObject();
		return banner;
	}

}
