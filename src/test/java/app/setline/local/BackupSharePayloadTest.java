/*
 * Checks BackupSharePayload's two rules for shared backups: filename reduces any input to a short,
 * hyphenated name that ends in a JSON extension, and validate accepts only a JSON object within a
 * size limit.
 */
package app.setline.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** BackupSharePayload's filename and size rules. */
public class BackupSharePayloadTest {
  @Test
  public void filenamesAreSanitisedShortenedAndEndInJson() {
    assertEquals("setline-backup.json", BackupSharePayload.filename(null));
    assertEquals("setline-backup.json", BackupSharePayload.filename("  "));
    assertEquals("setline-backup.json", BackupSharePayload.filename("._-"));
    assertEquals("my-backup-.json", BackupSharePayload.filename("my  backup!.json"));
    assertEquals("etc-passwd.json", BackupSharePayload.filename("../etc/passwd"));
    assertEquals("Backup.JSON", BackupSharePayload.filename("Backup.JSON"));
    assertEquals("a".repeat(96) + ".json", BackupSharePayload.filename("a".repeat(200) + ".json"));
  }

  @Test
  public void backupsMustBeAJsonObjectOfAtMost20MiB() {
    // Each é is two UTF-8 bytes, so 8 bytes of braces and quotes plus (20 MiB − 8) / 2 of them
    // make exactly 20 MiB. One more space goes one byte over, which shows the limit counts bytes
    // rather than chars.
    String limit = "{\"a\":\"" + "é".repeat((20 * 1024 * 1024 - 8) / 2) + "\"}";
    assertEquals(limit, BackupSharePayload.validate(limit));
    assertThrows(IllegalArgumentException.class, () -> BackupSharePayload.validate(limit + " "));
    assertThrows(IllegalArgumentException.class, () -> BackupSharePayload.validate(null));
    assertThrows(IllegalArgumentException.class, () -> BackupSharePayload.validate("[]"));
  }
}
