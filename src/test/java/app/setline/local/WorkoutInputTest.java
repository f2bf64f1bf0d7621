/*
 * Checks how WorkoutInput parses typed numbers against a maximum and a whole-number flag, and how
 * it converts pounds to stored kilograms and back for display.
 */
package app.setline.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** WorkoutInput's parsing and its kilogram and pound conversion. */
public class WorkoutInputTest {
  @Test
  public void numbersAreUnsignedDecimalsWithinTheirRange() {
    assertNull(WorkoutInput.number("  ", 10, false));
    // Blank input is null, surrounding spaces are trimmed and a decimal comma is accepted. The
    // maximum itself is allowed.
    assertEquals(12.5, WorkoutInput.number(" 12,5 ", 100, false), 0);
    assertEquals(100, WorkoutInput.number("100", 100, true), 0);
    for (String bad : new String[] {"-1", "1e3", ".5", "5.", "1.2.3", "101"}) {
      assertThrows(bad, IllegalArgumentException.class, () -> WorkoutInput.number(bad, 100, false));
    }
    assertThrows(IllegalArgumentException.class, () -> WorkoutInput.number("2.5", 100, true));
  }

  @Test
  public void poundsAreStoredAsRoundedKilograms() {
    // 100 lb × 0.45359237 = 45.359237 kg, stored to four decimals. 11023.1131 lb rounds to exactly
    // the 5000 kg maximum, while 11024 lb goes over.
    assertEquals(45.3592, WorkoutInput.weightKg("100", "LB"), 0);
    assertEquals(100.1235, WorkoutInput.weightKg("100.12345", "KG"), 0);
    assertEquals(5000, WorkoutInput.weightKg("11023.1131", "LB"), 0);
    assertThrows(IllegalArgumentException.class, () -> WorkoutInput.weightKg("11024", "LB"));
    assertThrows(IllegalArgumentException.class, () -> WorkoutInput.weightKg("5000.1", "KG"));
    assertNull(WorkoutInput.weightKg("", "LB"));
    assertEquals(220.46226218487757, WorkoutInput.displayWeight(100, "LB"), 1e-9);
    assertEquals(100, WorkoutInput.displayWeight(100, "KG"), 0);
  }
}
