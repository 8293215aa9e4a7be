/*
 * Contract for building a value of type T from a JSON object.
 */
package io.lornelix.file;

import javax.json.JsonObject;

public interface JsonImportable<T>
{
	T load(JsonObject job);
}
