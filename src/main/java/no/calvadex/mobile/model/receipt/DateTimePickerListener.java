/*
 * Host callbacks that open a date or time picker for the item identified by id, seeded with its
 * current values and whether they were chosen.
 */
package no.calvadex.mobile.model.receipt;

public interface DateTimePickerListener {
  void displayDatePicker(int id, boolean isDateSet, int year, int month, int day);
  void displayTimePicker(int id, boolean isTimeSet, int hourOfDay, int minute);
}
