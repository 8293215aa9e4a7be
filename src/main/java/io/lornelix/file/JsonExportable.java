/*
 * Contract for writing an object through a JSON stream generator.
 */
package io.lornelix.file;

import java.io.IOException;

import javax.json.stream.JsonGenerator;

public interface JsonExportable
{
	void save(JsonGenerator jg) throws IOException;
}
