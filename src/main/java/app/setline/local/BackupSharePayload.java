/*
 * Normalizes a requested backup filename into a .json name, and checks that backup text is a JSON
 * object of bounded size.
 */
package app.setline.local;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackupSharePayload {
  public static String filename(String requested) {
    String name =
        requested == null || requested.trim().isEmpty()
            ? "setline-backup.json"
            : requested.replaceAll("[^A-Za-z0-9._-]", "-").replaceAll("-+", "-");
    // Leading dots, underscores and hyphens are stripped. For example, "my backup!.txt" becomes
    // "my-backup-.txt" and then "my-backup-.txt.json", while "..." ends up empty and falls back
    // below.
    name = name.replaceAll("^[._-]+", "");
    if (name.isEmpty()) name = "setline-backup";
    // Truncation happens before the suffix check, so a result can reach 101 characters.
    if (name.length() > 96) name = name.substring(0, 96);
    if (!name.toLowerCase(Locale.ROOT).endsWith(".json")) name += ".json";
    return name;
  }

  public static String validate(String value) {
    if (value == null || value.getBytes(StandardCharsets.UTF_8).length > 20 * 1024 * 1024) {
      throw new IllegalArgumentException("Backup must be at most 20 MiB");
    }
    try {
      // Parsing only validates the text; the original string is returned unchanged.
      new JSONObject(value);
      return value;
    } catch (JSONException error) {
      throw new IllegalArgumentException("Backup must be a JSON object", error);
    }
  }
}
