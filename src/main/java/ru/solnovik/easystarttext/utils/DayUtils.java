/*
 * Turns a string of two-letter weekday codes into a list of seven Day objects, one per weekday,
 * each marked picked when its code occurs in the string. createDayList orders the week Monday to
 * Sunday and does not set dayOfWeek. createDayListAmerican orders it Sunday to Saturday and
 * numbers the days 1 to 7. Each Day pairs a full Russian name with an English two-letter code.
 */
package ru.solnovik.easystarttext.utils;

import java.util.ArrayList;
import java.util.List;

import ru.solnovik.easystarttext.Day;

public class DayUtils {

    /**
     * Builds a Monday-first week. Matching uses String.contains, so separators and order in days
     * don't matter: "FR,MO" and "MOFR" both pick Monday (index 0) and Friday (index 4). An empty
     * string gives seven unpicked days, and a null string throws NullPointerException at the first
     * contains.
     */
    public static List<Day> createDayList(String days) {
        List<Day> result = new ArrayList<>();
        // The index picks both the list position and the case that runs, and each case adds one
        // Day in either branch, so result always ends with exactly seven entries in
        // Monday-to-Sunday order.
        for(int i = 0; i < 7; i++) {
            Day d = new Day();
            switch (i) {
                case 0: {
                    // Display name in Russian for Monday; the two-letter code set next is the text
                    // searched for in days.
                    d.setName("Понедельник");
                    d.setShortName("MO");
                    // The test is case-sensitive, so a lowercase "mo" leaves Monday unpicked.
                    if(!days.contains("MO")) {
                        d.setPicked(false);
                        result.add(d);
                    } else {
                        d.setPicked(true);
                        result.add(d);
                    }

                    break;
                }
                case 1: {
                    d.setName("Вторник");
                    d.setShortName("TU");
                    if(!days.contains("TU")) {
                        d.setPicked(false);
                        result.add(d);
                    } else {
                        d.setPicked(true);
                        result.add(d);
                    }
                    break;
                }
                case 2: {
                    d.setName("Среда");
                    d.setShortName("WE");
                    if(!days.contains("WE")) {
                        d.setPicked(false);
                        result.add(d);
                    } else {
                        d.setPicked(true);
                        result.add(d);
                    }
                    break;
                }
                case 3: {
                    d.setName("Четверг");
                    d.setShortName("TH");
                    if(!days.contains("TH")) {
                        d.setPicked(false);
                        result.add(d);
                    } else {
                        d.setPicked(true);
                        result.add(d);
                    }
                    break;
                }
                case 4: {
                    d.setName("Пятница");
                    d.setShortName("FR");
                    if(!days.contains("FR")) {
                        d.setPicked(false);
                        result.add(d);
                    } else {
                        d.setPicked(true);
                        result.add(d);
                    }
                    break;
                }
                case 5: {
                    d.setName("Суббота");
                    d.setShortName("SA");
                    if(!days.contains("SA")) {
                        d.setPicked(false);
                        result.add(d);
                    } else {
                        d.setPicked(true);
                        result.add(d);
                    }
                    break;
                }
                case 6: {
                    d.setName("Воскресенье");
                    d.setShortName("SU");
                    if(!days.contains("SU")) {
                        d.setPicked(false);
                        result.add(d);
                    } else {
                        d.setPicked(true);
                        result.add(d);
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Builds a Sunday-first week with dayOfWeek 1 for Sunday through 7 for Saturday, the same
     * numbering as java.util.Calendar's SUNDAY to SATURDAY constants. Picking uses the same
     * case-sensitive substring test as createDayList: days "SA" yields seven entries, and only the
     * last (dayOfWeek 7) is picked.
     */
    public static List<Day> createDayListAmerican(String days) {
        List<Day> result = new ArrayList<>();
        // i runs from 1 to 7 so it can be used directly as dayOfWeek; the list index is i - 1, so
        // Monday sits at index 1 with dayOfWeek 2.
        for(int i = 1; i < 8; i++) {
            Day d = new Day();
            // Set before the switch, so every entry gets its number, including the Sunday case,
            // which does not set it again.
            d.setDayOfWeek(i);
            switch (i) {
                case 1: {
                    d.setName("Воскресенье");
                    d.setShortName("SU");
                    // This is a positive test, unlike the negated one in createDayList, but the
                    // outcome is the same: a day is picked exactly when its code occurs.
                    if(days.contains("SU")) {
                        d.setPicked(true);
                        result.add(d);
                    } else {
                        d.setPicked(false);
                        result.add(d);
                    }
                    break;
                }
                case 2: {
                    d.setDayOfWeek(i);
                    d.setName("Понедельник");
                    d.setShortName("MO");
                    if(days.contains("MO")) {
                        d.setPicked(true);
                        result.add(d);
                    } else {
                        d.setPicked(false);
                        result.add(d);
                    }

                    break;
                }
                case 3: {
                    d.setDayOfWeek(i);
                    d.setName("Вторник");
                    d.setShortName("TU");
                    if(days.contains("TU")) {
                        d.setPicked(true);
                        result.add(d);
                    } else {
                        d.setPicked(false);
                        result.add(d);
                    }
                    break;
                }
                case 4: {
                    d.setDayOfWeek(i);
                    d.setName("Среда");
                    d.setShortName("WE");
                    if(days.contains("WE")) {
                        d.setPicked(true);
                        result.add(d);
                    } else {
                        d.setPicked(false);
                        result.add(d);
                    }
                    break;
                }
                case 5: {
                    d.setDayOfWeek(i);
                    d.setName("Четверг");
                    d.setShortName("TH");
                    if(days.contains("TH")) {
                        d.setPicked(true);
                        result.add(d);
                    } else {
                        d.setPicked(false);
                        result.add(d);
                    }
                    break;
                }
                case 6: {
                    d.setDayOfWeek(i);
                    d.setName("Пятница");
                    d.setShortName("FR");
                    if(days.contains("FR")) {
                        d.setPicked(true);
                        result.add(d);
                    } else {
                        d.setPicked(false);
                        result.add(d);
                    }
                    break;
                }
                // Last iteration: Saturday closes the list at index 6.
                case 7: {
                    d.setDayOfWeek(i);
                    d.setName("Суббота");
                    d.setShortName("SA");
                    if(days.contains("SA")) {
                        d.setPicked(true);
                        result.add(d);
                    } else {
                        d.setPicked(false);
                        result.add(d);
                    }
                    break;
                }
            }
        }
        return result;
    }
}
