/*
 * Parses typed numbers and converts weights between pounds and the stored kilograms.
 */
package app.setline.local;

/** User value conversion and validation. */
public final class WorkoutInput {
    private static final double POUNDS_PER_KG = 2.2046226218487757;

    /**
     * Blank or null input returns null. Only digits with at most one decimal point or comma pass,
     * so signs, exponents and a leading dot are refused; e.g. "2,5" gives 2.5.
     */
    public static Double number(String raw, double maximum, boolean integer) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) return null;
        if (!text.matches("\\d+(?:[.,]\\d+)?")) throw new IllegalArgumentException("Enter a positive number or leave the value blank");
        double value = Double.parseDouble(text.replace(',', '.'));
        if (!Double.isFinite(value) || value > maximum || (integer && value != Math.floor(value))) throw new IllegalArgumentException("Value is outside the allowed range");
        return value;
    }

    public static Double weightKg(String raw, String unit) {
        // The pound limit corresponds to 5000 kg; the stored kilogram value is rounded to four decimals.
        Double value = number(raw, "LB".equals(unit) ? 5000 * POUNDS_PER_KG : 5000, false);
        if (value == null) return null;
        double kg = "LB".equals(unit) ? value / POUNDS_PER_KG : value;
        return Math.round(kg * 10000) / 10000.0;
    }

    /**
     * Unrounded conversion for display; any unit other than LB leaves kilograms as they are.
     */
    public static double displayWeight(double kg, String unit) { return "LB".equals(unit) ? kg * POUNDS_PER_KG : kg; }
}
