/*
 * Builds and looks up the terminal's button menus as flat lists of MenuItem entries. buildMenu
 * clears the shared items list and refills it with one of four hard-coded layouts picked by
 * menuType, and for types 0, 1 and 2 a second integer, panel, picks between two arrangements. Each
 * entry carries a position from 1 to 9, the id of the menu it belongs to, a label, an action
 * string, a second menu id, an int taken from a TerminalSettings statusBar field or zero, and an
 * ic_ drawable constant or zero. findItem then scans that list by menu id and position, so
 * buildMenu must run first or every lookup returns null.
 */
package pl.pridatro.terminal;

import app.data.MenuItem;
import java.util.ArrayList;
import java.util.List;

import static app.data.Constants.adminPassword;
import static app.data.Constants.adminPhoneNumber;
import static app.data.Constants.adminSuspensions;
import static app.data.Constants.badAddress;
import static app.data.Constants.blackList;
import static app.data.Constants.clientPhone;
import static app.data.Constants.fromQueue;
import static app.data.Constants.mobileDispatcher;
import static app.data.Constants.distanceList;
import static app.data.Constants.registerDispatcherSet;
import static app.data.Constants.registerOrder;
import static app.data.Constants.screenLock;
import static app.data.Constants.shiftEnd;
import static app.data.Constants.summaryRbg;
import static app.data.Constants.workBreak;
import static pl.pridatro.terminal.R.drawable.*;

/**
 * Holds a single mutable list of entries, so each instance shows one layout at a time, and a
 * rebuild replaces whatever the last call to buildMenu produced.
 */
public class MenuBuilder {

    /**
     * Package-private and shared by both methods: buildMenu clears and refills it, and findItem
     * returns references to the stored entries rather than new objects, so changes made to a
     * returned item stay in this list until the next rebuild.
     */
    List<MenuItem> items = new ArrayList<MenuItem>();

    /**
     * Linear search over every entry built for the current layout; it returns the first entry
     * whose position equals item and whose menu id equals menu. A slot that was never added
     * returns null. For example, after buildMenu(0, 2) the "menu22" menu holds positions 1 to 5
     * and 9, so findItem("menu22", 6) scans the whole list and returns null. Callers must handle
     * null before using the result.
     */
    final MenuItem findItem(String menu, int item) {
        // Walks in insertion order, so if two entries ever shared a menu id and position, the one
        // added first by buildMenu would be returned and the later one would never be reached.
        for (int i = 0; i < items.size(); i++) {
            MenuItem item2 = items.get(i);
            // The position is compared first, as a cheap int test, before the string equality on
            // the menu id; a null menu argument simply never matches because equals is called on
            // the stored id.
            if (item2.position == item && item2.menu.equals(menu)) {

                // "Na postój" is shown as "Wolny" when this setting is on
                if (TerminalSettings.showStandAsFree) {
                    // Matches on the action string, ignoring case, and not on the current label.
                    // The new label is written into the stored entry itself, so it stays "Wolny"
                    // for later lookups even if the setting is switched off, until buildMenu
                    // rebuilds the list. The check runs only on the entry being returned, so
                    // entries never looked up keep their original label.
                    if (item2.action.equalsIgnoreCase("na_postoj")) {
                        item2.label = "Wolny";
                    }
                }

                // Returns the live entry from the list, including any relabel done just above.
                return item2;
            }
        }
        // Reached when no entry matches, including when the list is empty because buildMenu has
        // not run yet or was given a menuType outside 0 to 3.
        return null;
    }

    /**
     * Replaces the whole list with one layout. menuType picks one of four branches (0, 1, 2, 3);
     * any other value leaves the list empty after the clear. panel matters only for types 0, 1 and
     * 2, where the value 2 picks one arrangement and every other value, including 0 or negatives,
     * falls to the else branch. The statusBar fields of TerminalSettings are read while the
     * entries are constructed, so the values they hold at build time are the ones passed in.
     */
    final void buildMenu(int menuType, int panel) {
        // Clearing first keeps each rebuild from piling a second layout on top of the previous
        // one, which would make findItem return stale entries added by an earlier call.
        this.items.clear();


        // Layout type 0 builds the menus "menu1", "menu2", "menu20", "menu22", "menu3", "menu4",
        // "menu9" and "menu91"; both panel branches hold the same actions in each menu and differ
        // only in which position each one occupies.
        if (menuType == 0) {
            // panel 2 arrangement; the else branch below places many of the same actions at
            // different positions, so a caller that looks up a fixed position gets a different
            // action depending on panel.
            if (panel == 2) {
                // Entries in "menu1" with a statusBar value in the sixth argument are the ones
                // that carry a TerminalSettings field; the rest pass zero there and instead carry
                // an ic_ drawable, or zero when neither is given.
                items.add(new MenuItem(1, "menu1", "Stan w rejonach", "stan_na_postojach", "menu1", 0, ic_menu_stan_w_rejonach));
                // Both the sixth and seventh arguments can be set on one entry, as with "Na
                // postój" below, which carries a statusBar value and a drawable together.
                items.add(new MenuItem(2, "menu1", "Wolny do rejonu", "na_postoj_dojazd_wolny", "menu1", TerminalSettings.statusBarDriveFree, 0));
                items.add(new MenuItem(3, "menu1", "Zajęty do rejonu", "na_postoj_dojazd_zajety", "menu1", TerminalSettings.statusBarDriveBusy, 0));
                items.add(new MenuItem(4, "menu1", "Historia zleceń", "historia", "menu1", 0, ic_menu_historia));
                items.add(new MenuItem(5, "menu1", "Zwrot zlecenia", "zwrot_zlecenia", "menu1", 0, ic_menu_zwrot_zlecenia));
                items.add(new MenuItem(6, "menu1", "Słupek", "na_postoj_slupek", "menu1", TerminalSettings.statusBarPole, 0));
                items.add(new MenuItem(7, "menu1", "Na postój", "na_postoj", "menu1", TerminalSettings.statusBarParked, ic_menu_na_postoj));
                items.add(new MenuItem(8, "menu1", "Z postoju", fromQueue, "menu1", TerminalSettings.statusBarLoggedIn, 0));
                // Every menu in every layout has a position 9 entry whose action is another menu's
                // id. Here "menu1" position 9 leads to "menu2", and following position 9 through
                // the layout cycles menu1, menu2, menu3, menu4, menu9 and back to menu1.
                items.add(new MenuItem(9, "menu1", "menu 1", "menu2", "menu9", 0, 0));

                // "menu2" reaches the message submenu through position 7, whose action "menu20" is
                // a menu id rather than a command.
                items.add(new MenuItem(1, "menu2", "Przerwa w pracy", workBreak, "menu2", 0, ic_menu_przerwa));
                items.add(new MenuItem(2, "menu2", "Zgłoszenie dyspozytora", registerDispatcherSet, "menu2", 0, 0));
                items.add(new MenuItem(3, "menu2", "Pracujący", "taxi_pracujacy", "menu2", 0, ic_menu_pracujacy));
                items.add(new MenuItem(4, "menu2", "Dyspozytor mobilny", "dyspozytor_mobilny", "menu2", 0, 0));
                items.add(new MenuItem(5, "menu2", "Plan dyżurów", "plan_dyzurow", "menu2", 0, ic_menu_dyzury));
                items.add(new MenuItem(6, "menu2", "Info o taxi", "info_o_taxi", "menu2", 0, ic_menu_info_o_taxi));
                items.add(new MenuItem(7, "menu2", "Wiadomości", "menu20", "menu2", 0, ic_menu_koperta));
                // Unlike its neighbours, this entry's fifth argument names "menu1" instead of its
                // own menu, as does the position 9 entry two lines down.
                items.add(new MenuItem(8, "menu2", "Rejestracja zlecenia", registerOrder, "menu1", 0, 0));
                items.add(new MenuItem(9, "menu2", "menu 2", "menu3", "menu1", 0, 0));

                // "menu20" is reached only through actions naming it: "Wiadomości" in "menu2", and
                // the position 9 entry of "menu22".
                items.add(new MenuItem(1, "menu20", "Wiadomość", "wiadomosc", "menu2", 0, ic_menu_wiadomosc));
                items.add(new MenuItem(2, "menu20", "Telefon do klienta", clientPhone, "menu2", 0, ic_menu_tel_do_klienta));
                items.add(new MenuItem(3, "menu20", "Mina", "mina", "menu2", 0, 0));
                items.add(new MenuItem(4, "menu20", "Przedłuż dojazd", "przedluz_dojazd_do_klienta", "menu2", 0, ic_menu_przedluz_dojazd));
                items.add(new MenuItem(5, "menu20", "Awaria taxi", "awaria_samochodu", "menu2", 0, ic_menu_awaria));
                items.add(new MenuItem(6, "menu20", "Extra button 1", "dodatkowy_przycisk_1", "menu2", 0, 0));
                items.add(new MenuItem(7, "menu20", "Ostatnie wiadom.", "ostatnie_wiadomosci", "menu2", 0, ic_menu_lista_wiadomosci));
                items.add(new MenuItem(8, "menu20", "Klient w taxi", "klient_w_taxi", "menu2", 0, ic_menu_klient_w_taxi));
                items.add(new MenuItem(9, "menu20", "menu 2-1", "menu22", "menu2", 0, 0));


                // "menu22" fills positions 1 to 5 and 9 only, so positions 6 to 8 return null from
                // findItem in this arrangement.
                items.add(new MenuItem(1, "menu22", "Łapka - klient", "lapka_z_postoju", "menu2", 0, ic_menu_klient_lapka));
                items.add(new MenuItem(2, "menu22", "Na pierwszego", "na_pierwszego", "menu2", 0, 0));
                items.add(new MenuItem(3, "menu22", "Ogłoszenia", "lista_ogloszen", "menu2", 0, ic_menu_ogloszenia));
                items.add(new MenuItem(4, "menu22", "Extra button 2", "dodatkowy_przycisk_2", "menu2", 0, 0));

                items.add(new MenuItem(5, "menu22", "Błędny adres", badAddress, "menu2", 0, ic_menu_bledny_adres));
                // The position 9 entry of "menu22" leads back to "menu2", closing the loop menu2,
                // menu20, menu22, menu2, while its fifth argument names "menu20".
                items.add(new MenuItem(9, "menu22", "menu 2-2", "menu2", "menu20", 0, 0));


                // "menu3" leaves positions 2 and 5 empty in this arrangement; "Licznik" is the one
                // entry here whose fifth argument names "menu2" rather than "menu3".
                items.add(new MenuItem(1, "menu3", "Podgląd zleceń", "podglad_zlecen", "menu3", 0, ic_menu_podglad_zlecen));
                items.add(new MenuItem(3, "menu3", "blokada ekranu", screenLock, "menu3", 0, 0));
                items.add(new MenuItem(4, "menu3", "Terminowe", "podglad_terminowe", "menu3", 0, ic_menu_zlecenia_terminowe));
                items.add(new MenuItem(6, "menu3", "Licznik", "licznik", "menu2", 0, ic_menu_licznik));
                items.add(new MenuItem(7, "menu3", "Zlecenia dostępne", "podglad_gielda", "menu3", 0, ic_menu_gielda));
                items.add(new MenuItem(8, "menu3", "Nie pokazuj", "podglad_gielda_off", "menu3", 0, 0));
                items.add(new MenuItem(9, "menu3", "menu 3", "menu4", "menu2", 0, 0));

                // "menu4" fills every position from 1 to 9; "Liczba zleceń (60-min)" and "Liczba
                // zleceń (mc)" share the same drawable but have different actions.
                items.add(new MenuItem(1, "menu4", "Oceny klientów", "app_oceny", "menu4", 0, ic_menu_ocena));
                items.add(new MenuItem(2, "menu4", "Liczba zleceń (60-min)", "statystyka", "menu4", 0, ic_menu_liczba_zlecen));
                items.add(new MenuItem(3, "menu4", "Liczba zleceń (mc)", "statystyka_mc", "menu4", 0, ic_menu_liczba_zlecen));
                items.add(new MenuItem(4, "menu4", "RBG", summaryRbg, "menu4", 0, ic_menu_rbg));
                items.add(new MenuItem(5, "menu4", "Postoje info", "postoje_info", "menu4", 0, ic_menu_postoje_info));
                items.add(new MenuItem(6, "menu4", "Zmiana hasła", "zmiana_hasla", "menu4", 0, ic_menu_zmiana_hasla));
                items.add(new MenuItem(7, "menu4", "Lista Zlec. Wartościowe", distanceList, "menu4", 0, ic_menu_zlecenie_wartosciowe));
                items.add(new MenuItem(8, "menu4", "Payleven", "payleven", "menu4", 0, ic_menu_karta));
                items.add(new MenuItem(9, "menu4", "menu 4", "menu9", "menu3", 0, 0));

                // "menu9" leaves position 4 empty in this arrangement, and its "Administrator"
                // entry at position 5 leads into "menu91".
                items.add(new MenuItem(1, "menu9", "Info o programie", "o_programie", "menu9", 0, ic_menu_info));
                items.add(new MenuItem(2, "menu9", "Ustawienia", "settings", "menu9", 0, ic_menu_ustawienia));
                items.add(new MenuItem(3, "menu9", "GPS", "gps_satelity", "menu9", 0, ic_menu_gps));
                // The action "menu91" is a menu id, so selecting this entry points to the admin
                // submenu built a few lines below.
                items.add(new MenuItem(5, "menu9", "Administrator", "menu91", "menu9", 0, ic_admin_panel));
                items.add(new MenuItem(6, "menu9", "Aktualizacja", "aktualizacja", "menu9", 0, ic_menu_aktualizacja));
                items.add(new MenuItem(7, "menu9", "Wyjście z programu", "exit", "menu9", 0, ic_menu_wyjscie));
                items.add(new MenuItem(8, "menu9", "Koniec pracy", "koniec_pracy", "menu9", 0, ic_menu_koniec_pracy));
                items.add(new MenuItem(9, "menu9", "menu 5", "menu1", "menu4", 0, 0));

                // "menu91" holds only the three admin actions at positions 1 to 3 plus position 9,
                // which leads back to "menu9"; positions 4 to 8 return null.
                items.add(new MenuItem(1, "menu91", "Zawieszenia kierowców", adminSuspensions, "menu9", 0, ic_admin_block));
                items.add(new MenuItem(2, "menu91", "Ustawienie hasła", adminPassword, "menu9", 0, ic_admin_password));
                items.add(new MenuItem(3, "menu91", "Zmiana nr telefonu", adminPhoneNumber, "menu9", 0, ic_admin_settings_phone));
                items.add(new MenuItem(9, "menu91", "menu 5-1", "menu9", "menu9", 0, 0));
            } else {
                // "menu1" in this arrangement fills positions 1 to 9 with the same nine entries as
                // above, in a different order.
                items.add(new MenuItem(1, "menu1", "Stan w rejonach", "stan_na_postojach", "menu1", 0, ic_menu_stan_w_rejonach));
                items.add(new MenuItem(2, "menu1", "Wolny do rejonu", "na_postoj_dojazd_wolny", "menu1", TerminalSettings.statusBarDriveFree, 0));
                items.add(new MenuItem(3, "menu1", "Zajęty do rejonu", "na_postoj_dojazd_zajety", "menu1", TerminalSettings.statusBarDriveBusy, 0));
                items.add(new MenuItem(4, "menu1", "Historia zleceń", "historia", "menu1", 0, ic_menu_historia));
                items.add(new MenuItem(5, "menu1", "Na postój", "na_postoj", "menu1", TerminalSettings.statusBarParked, ic_menu_na_postoj));
                items.add(new MenuItem(6, "menu1", "Z postoju", fromQueue, "menu1", TerminalSettings.statusBarLoggedIn, 0));
                items.add(new MenuItem(7, "menu1", "Zwrot zlecenia", "zwrot_zlecenia", "menu1", 0, ic_menu_zwrot_zlecenia));
                items.add(new MenuItem(8, "menu1", "Słupek", "na_postoj_slupek", "menu1", TerminalSettings.statusBarPole, 0));
                items.add(new MenuItem(9, "menu1", "menu 1", "menu2", "menu9", 0, 0));

                // "menu2" keeps "Przerwa w pracy" at 1 and "Rejestracja zlecenia" at 8 as above,
                // while "Info o taxi", "Wiadomości", "Dyspozytor mobilny" and "Plan dyżurów" shift
                // positions.
                items.add(new MenuItem(1, "menu2", "Przerwa w pracy", workBreak, "menu2", 0, ic_menu_przerwa));
                items.add(new MenuItem(2, "menu2", "Zgłoszenie dyspozytora", registerDispatcherSet, "menu2", 0, 0));
                items.add(new MenuItem(3, "menu2", "Pracujący", "taxi_pracujacy", "menu2", 0, ic_menu_pracujacy));
                items.add(new MenuItem(4, "menu2", "Info o taxi", "info_o_taxi", "menu2", 0, ic_menu_info_o_taxi));
                items.add(new MenuItem(5, "menu2", "Wiadomości", "menu20", "menu2", 0, ic_menu_koperta));
                items.add(new MenuItem(6, "menu2", "Dyspozytor mobilny", "dyspozytor_mobilny", "menu2", 0, 0));
                items.add(new MenuItem(7, "menu2", "Plan dyżurów", "plan_dyzurow", "menu2", 0, ic_menu_dyzury));
                items.add(new MenuItem(8, "menu2", "Rejestracja zlecenia", registerOrder, "menu1", 0, 0));
                items.add(new MenuItem(9, "menu2", "menu 2", "menu3", "menu1", 0, 0));

                // "menu20" fills all nine positions here, so every position in it returns an
                // entry.
                items.add(new MenuItem(1, "menu20", "Wiadomość", "wiadomosc", "menu2", 0, ic_menu_wiadomosc));
                items.add(new MenuItem(2, "menu20", "Telefon do klienta", clientPhone, "menu2", 0, ic_menu_tel_do_klienta));
                items.add(new MenuItem(3, "menu20", "Mina", "mina", "menu2", 0, 0));
                items.add(new MenuItem(4, "menu20", "Awaria taxi", "awaria_samochodu", "menu2", 0, ic_menu_awaria));
                items.add(new MenuItem(5, "menu20", "Ostatnie wiadom.", "ostatnie_wiadomosci", "menu2", 0, ic_menu_lista_wiadomosci));
                items.add(new MenuItem(6, "menu20", "Przedłuż dojazd", "przedluz_dojazd_do_klienta", "menu2", 0, ic_menu_przedluz_dojazd));
                items.add(new MenuItem(7, "menu20", "Klient w taxi", "klient_w_taxi", "menu2", 0, ic_menu_klient_w_taxi));
                items.add(new MenuItem(8, "menu20", "Extra button 1", "dodatkowy_przycisk_1", "menu2", 0, 0));
                items.add(new MenuItem(9, "menu20", "menu 2-1", "menu22", "menu2", 0, 0));

                // In this arrangement "menu22" has no entry at position 4; "Extra button 2" sits
                // at 5 and "Błędny adres" at 6, leaving 4, 7 and 8 empty.
                items.add(new MenuItem(1, "menu22", "Łapka - klient", "lapka_z_postoju", "menu2", 0, ic_menu_klient_lapka));
                items.add(new MenuItem(2, "menu22", "Na pierwszego", "na_pierwszego", "menu2", 0, 0));
                items.add(new MenuItem(3, "menu22", "Ogłoszenia", "lista_ogloszen", "menu2", 0, ic_menu_ogloszenia));
                items.add(new MenuItem(5, "menu22", "Extra button 2", "dodatkowy_przycisk_2", "menu2", 0, 0));
                items.add(new MenuItem(6, "menu22", "Błędny adres", badAddress, "menu2", 0, ic_menu_bledny_adres));
                items.add(new MenuItem(9, "menu22", "menu 2-2", "menu2", "menu20", 0, 0));


                // "menu3" here has no entries at positions 1 and 2; the view-related entries start
                // at position 3.
                items.add(new MenuItem(3, "menu3", "Nie pokazuj", "podglad_gielda_off", "menu3", 0, 0));
                items.add(new MenuItem(4, "menu3", "blokada ekranu", screenLock, "menu3", 0, 0));

                items.add(new MenuItem(5, "menu3", "Podgląd zleceń", "podglad_zlecen", "menu3", 0, ic_menu_podglad_zlecen));
                items.add(new MenuItem(6, "menu3", "Terminowe", "podglad_terminowe", "menu3", 0, ic_menu_zlecenia_terminowe));
                items.add(new MenuItem(7, "menu3", "Zlecenia dostępne", "podglad_gielda", "menu3", 0, ic_menu_gielda));

                // "Licznik" moves to position 8 in this arrangement and keeps "menu2" as its fifth
                // argument.
                items.add(new MenuItem(8, "menu3", "Licznik", "licznik", "menu2", 0, ic_menu_licznik));

                items.add(new MenuItem(9, "menu3", "menu 3", "menu4", "menu2", 0, 0));

                // "menu4" is laid out identically in both panel arrangements of type 0.
                items.add(new MenuItem(1, "menu4", "Oceny klientów", "app_oceny", "menu4", 0, ic_menu_ocena));
                items.add(new MenuItem(2, "menu4", "Liczba zleceń (60-min)", "statystyka", "menu4", 0, ic_menu_liczba_zlecen));
                items.add(new MenuItem(3, "menu4", "Liczba zleceń (mc)", "statystyka_mc", "menu4", 0, ic_menu_liczba_zlecen));
                items.add(new MenuItem(4, "menu4", "RBG", summaryRbg, "menu4", 0, ic_menu_rbg));
                items.add(new MenuItem(5, "menu4", "Postoje info", "postoje_info", "menu4", 0, ic_menu_postoje_info));
                items.add(new MenuItem(6, "menu4", "Zmiana hasła", "zmiana_hasla", "menu4", 0, ic_menu_zmiana_hasla));

                items.add(new MenuItem(7, "menu4", "Lista Zlec. Wartościowe", distanceList, "menu4", 0, ic_menu_zlecenie_wartosciowe));
                items.add(new MenuItem(8, "menu4", "Payleven", "payleven", "menu4", 0, ic_menu_karta));

                items.add(new MenuItem(9, "menu4", "menu 4", "menu9", "menu3", 0, 0));

                // "menu9" here fills positions 1 to 7 and 9, with "Administrator" at 3 instead of
                // 5, so position 8 is the empty slot in this arrangement.
                items.add(new MenuItem(1, "menu9", "Info o programie", "o_programie", "menu9", 0, ic_menu_info));
                items.add(new MenuItem(2, "menu9", "Ustawienia", "settings", "menu9", 0, ic_menu_ustawienia));
                items.add(new MenuItem(3, "menu9", "Administrator", "menu91", "menu9", 0, ic_admin_panel));
                items.add(new MenuItem(4, "menu9", "GPS", "gps_satelity", "menu9", 0, ic_menu_gps));
                items.add(new MenuItem(5, "menu9", "Wyjście z programu", "exit", "menu9", 0, ic_menu_wyjscie));
                items.add(new MenuItem(6, "menu9", "Koniec pracy", "koniec_pracy", "menu9", 0, ic_menu_koniec_pracy));
                items.add(new MenuItem(7, "menu9", "Aktualizacja", "aktualizacja", "menu9", 0, ic_menu_aktualizacja));

                items.add(new MenuItem(9, "menu9", "menu 5", "menu1", "menu4", 0, 0));

                // The admin submenu is the same in both arrangements of type 0.
                items.add(new MenuItem(1, "menu91", "Zawieszenia kierowców", adminSuspensions, "menu9", 0, ic_admin_block));
                items.add(new MenuItem(2, "menu91", "Ustawienie hasła", adminPassword, "menu9", 0, ic_admin_password));
                items.add(new MenuItem(3, "menu91", "Zmiana nr telefonu", adminPhoneNumber, "menu9", 0, ic_admin_settings_phone));
                items.add(new MenuItem(9, "menu91", "menu 5-1", "menu9", "menu9", 0, 0));
            }
        } else if (menuType == 1) {


            // "menu1" leaves position 7 empty; three of its entries ("Z/Do rejonu", "Zlecenia
            // dostępne" and "Wiadomości") carry menu ids as actions, leading to "menu15", "menu16"
            // and "menu20".
            items.add(new MenuItem(1, "menu1", "Stan w rejonach", "stan_na_postojach", "menu1", 0, ic_menu_stan_w_rejonach));
            items.add(new MenuItem(2, "menu1", "Z/Do rejonu", "menu15", "menu1", 0, 0));
            items.add(new MenuItem(3, "menu1", "Zlecenia dostępne", "menu16", "menu1", 0, 0));
            items.add(new MenuItem(4, "menu1", "Historia zleceń", "historia", "menu1", 0, ic_menu_historia));
            items.add(new MenuItem(5, "menu1", "Na postój", "na_postoj", "menu1", TerminalSettings.statusBarParked, ic_menu_na_postoj));
            items.add(new MenuItem(6, "menu1", "Wiadomości", "menu20", "menu1", 0, ic_menu_koperta));
            items.add(new MenuItem(8, "menu1", "Zwrot zlecenia", "zwrot_zlecenia", "menu1", 0, ic_menu_zwrot_zlecenia));
            // Position 9 of "menu1" leads to "menu2", whose own position 9 leads back, so the two
            // top menus alternate.
            items.add(new MenuItem(9, "menu1", "menu 1", "menu2", "menu2", 0, 0));

            // "menu2" links onward through "Taxi info" to "menu17" and "NC info" to "menu18".
            items.add(new MenuItem(1, "menu2", "Podgląd zleceń", "podglad_zlecen", "menu2", 0, ic_menu_podglad_zlecen));
            items.add(new MenuItem(2, "menu2", "Taxi info", "menu17", "menu2", 0, 0));
            items.add(new MenuItem(3, "menu2", "NC info", "menu18", "menu2", 0, 0));


            items.add(new MenuItem(4, "menu2", "Extra button 1", "dodatkowy_przycisk_1", "menu2", 0, 0));
            items.add(new MenuItem(5, "menu2", "Extra button 2", "dodatkowy_przycisk_2", "menu2", 0, 0));


            items.add(new MenuItem(6, "menu2", "Dyspozytor mobilny", "dyspozytor_mobilny", "menu2", 0, 0));
            items.add(new MenuItem(7, "menu2", "Licznik", "licznik", "menu2", 0, ic_menu_licznik));

            items.add(new MenuItem(8, "menu2", "Payleven", "payleven", "menu2", 0, ic_menu_karta));
            items.add(new MenuItem(9, "menu2", "menu 2", "menu1", "menu1", 0, 0));

            // "menu15" gathers the status actions that the other layouts keep in "menu1", and
            // every entry in it names "menu1" as its fifth argument. Position 6 is empty.
            items.add(new MenuItem(1, "menu15", "Wolny do rejonu", "na_postoj_dojazd_wolny", "menu1", TerminalSettings.statusBarDriveFree, 0));
            items.add(new MenuItem(2, "menu15", "Zajęty do rejonu", "na_postoj_dojazd_zajety", "menu1", TerminalSettings.statusBarDriveBusy, 0));
            items.add(new MenuItem(3, "menu15", "Przerwa w pracy", workBreak, "menu1", 0, 0));
            items.add(new MenuItem(4, "menu15", "Słupek", "na_postoj_slupek", "menu1", TerminalSettings.statusBarPole, 0));
            items.add(new MenuItem(5, "menu15", "Z postoju", fromQueue, "menu1", TerminalSettings.statusBarLoggedIn, 0));
            items.add(new MenuItem(7, "menu15", "Koniec pracy", "koniec_pracy", "menu1", 0, ic_menu_koniec_pracy));
            items.add(new MenuItem(8, "menu15", "Wyjście z programu", "exit", "menu1", 0, ic_menu_wyjscie));
            items.add(new MenuItem(9, "menu15", "menu 1-1", "menu1", "menu1", 0, 0));

            // Only "menu16" depends on panel in type 1: with panel 2 its entries sit at positions
            // 1, 4, 5 and 9; otherwise at 1, 5, 6 and 9.
            if (panel == 2) {
                items.add(new MenuItem(1, "menu16", "Nie pokazuj", "podglad_gielda_off", "menu1", 0, 0));
                items.add(new MenuItem(4, "menu16", "Zlecenia dostępne", "podglad_gielda", "menu1", 0, ic_menu_gielda));
                items.add(new MenuItem(5, "menu16", "Terminowe", "podglad_terminowe", "menu1", 0, ic_menu_zlecenia_terminowe));
                items.add(new MenuItem(9, "menu16", "menu 1-2", "menu1", "menu1", 0, 0));
            } else {
                items.add(new MenuItem(1, "menu16", "Nie pokazuj", "podglad_gielda_off", "menu1", 0, 0));
                items.add(new MenuItem(5, "menu16", "Zlecenia dostępne", "podglad_gielda", "menu1", 0, ic_menu_gielda));
                items.add(new MenuItem(6, "menu16", "Terminowe", "podglad_terminowe", "menu1", 0, ic_menu_zlecenia_terminowe));
                items.add(new MenuItem(9, "menu16", "menu 1-2", "menu1", "menu1", 0, 0));
            }

            // "menu17" fills positions 1 to 9, and every entry names "menu2" as its fifth
            // argument.
            items.add(new MenuItem(1, "menu17", "Info o taxi", "info_o_taxi", "menu2", 0,  ic_menu_info_o_taxi));
            items.add(new MenuItem(2, "menu17", "Pracujący", "taxi_pracujacy", "menu2", 0, ic_menu_pracujacy));
            items.add(new MenuItem(3, "menu17", "Postoje info", "postoje_info", "menu2", 0, ic_menu_postoje_info));
            items.add(new MenuItem(4, "menu17", "Plan dyżurów", "plan_dyzurow", "menu2", 0, ic_menu_dyzury));
            items.add(new MenuItem(5, "menu17", "Oceny klientów", "app_oceny", "menu2", 0, ic_menu_ocena));

            items.add(new MenuItem(6, "menu17", "Liczba zleceń (60-min)", "statystyka", "menu2", 0, ic_menu_liczba_zlecen));
            items.add(new MenuItem(7, "menu17", "Liczba zleceń (mc)", "statystyka_mc", "menu2", 0, ic_menu_liczba_zlecen));

            items.add(new MenuItem(8, "menu17", "Ogłoszenia", "lista_ogloszen", "menu2", 0, ic_menu_ogloszenia));
            items.add(new MenuItem(9, "menu17", "menu 2-1", "menu2", "menu2", 0, 0));

            // "menu18" leaves position 6 empty, and its "Administrator" entry leads to "menu19"
            // rather than "menu91" as in the other layouts.
            items.add(new MenuItem(1, "menu18", "Info o programie", "o_programie", "menu2", 0, ic_menu_info));
            items.add(new MenuItem(2, "menu18", "Ustawienia", "settings", "menu2", 0, ic_menu_ustawienia));
            items.add(new MenuItem(3, "menu18", "Zmiana hasła", "zmiana_hasla", "menu2", 0, ic_menu_zmiana_hasla));
            items.add(new MenuItem(4, "menu18", "GPS", "gps_satelity", "menu2", 0, ic_menu_gps));
            items.add(new MenuItem(5, "menu18", "Administrator", "menu19", "menu2", 0, ic_admin_panel));
            items.add(new MenuItem(7, "menu18", "Aktualizacja", "aktualizacja", "menu2", 0, ic_menu_aktualizacja));
            items.add(new MenuItem(8, "menu18", "blokada ekranu", screenLock, "menu3", 0, 0));
            items.add(new MenuItem(9, "menu18", "menu 2-2", "menu2", "menu2", 0, 0));

            // In type 1 the message submenu "menu20" names "menu1" as its fifth argument
            // throughout and includes "Łapka - klient" at position 8, an action the other layouts
            // keep in "menu22".
            items.add(new MenuItem(1, "menu20", "Wiadomość", "wiadomosc", "menu1", 0, ic_menu_wiadomosc));
            items.add(new MenuItem(2, "menu20", "Ostatnie wiadom.", "ostatnie_wiadomosci", "menu1", 0, ic_menu_lista_wiadomosci));
            items.add(new MenuItem(3, "menu20", "Awaria taxi", "awaria_samochodu", "menu1", 0, ic_menu_awaria));
            items.add(new MenuItem(4, "menu20", "Mina", "mina", "menu1", 0, 0));
            items.add(new MenuItem(5, "menu20", "Telefon do klienta", clientPhone, "menu1", 0, ic_menu_tel_do_klienta));
            items.add(new MenuItem(6, "menu20", "Przedłuż dojazd", "przedluz_dojazd_do_klienta", "menu1", 0, ic_menu_przedluz_dojazd));
            items.add(new MenuItem(7, "menu20", "Klient w taxi", "klient_w_taxi", "menu1", 0, ic_menu_klient_w_taxi));
            items.add(new MenuItem(8, "menu20", "Łapka - klient", "lapka_z_postoju", "menu1", 0, ic_menu_klient_lapka));
            items.add(new MenuItem(9, "menu20", "menu 1-3", "menu1", "menu1", 0, 0));

            // "menu19" holds the admin actions; its position 9 leads back to "menu18".
            items.add(new MenuItem(1, "menu19", "Zawieszenia kierowców", adminSuspensions, "menu9", 0, ic_admin_block));
            items.add(new MenuItem(2, "menu19", "Ustawienie hasła", adminPassword, "menu9", 0, ic_admin_password));
            items.add(new MenuItem(3, "menu19", "Zmiana nr telefonu", adminPhoneNumber, "menu9", 0, ic_admin_settings_phone));
            items.add(new MenuItem(9, "menu19", "menu 2-3", "menu18", "menu18", 0, 0));
        } else if (menuType == 2) {
            if (panel == 2) {
                items.add(new MenuItem(1, "menu1", "Stan w rejonach", "stan_na_postojach", "menu1", 0, ic_menu_stan_w_rejonach));
                // Here "Rejestracja zlecenia" carries TerminalSettings.statusBarOrder, a field no
                // other layout uses, and the entry below passes statusBarDriveFree, the same field
                // as the "Wolny do rejonu" entries.
                items.add(new MenuItem(2, "menu1", "Rejestracja zlecenia", registerOrder, "menu1", TerminalSettings.statusBarOrder, 0));
                items.add(new MenuItem(3, "menu1", "Zgłoszenie dyspozytora", registerDispatcherSet, "menu1", TerminalSettings.statusBarDriveFree, 0));
                // Type 2 takes this action from the mobileDispatcher constant, while the other
                // layouts use the literal "dyspozytor_mobilny"; a caller matching on action must
                // accept both.
                items.add(new MenuItem(4, "menu1", "Dyspozytor mobilny", mobileDispatcher, "menu1", 0, 0));
                // Only type 2 attaches TerminalSettings.statusBarBreak to "Przerwa w pracy"; in
                // types 0, 1 and 3 that entry passes zero there.
                items.add(new MenuItem(5, "menu1", "Przerwa w pracy", workBreak, "menu1", TerminalSettings.statusBarBreak, ic_menu_przerwa));

                items.add(new MenuItem(6, "menu1", "Słupek", "na_postoj_slupek", "menu1", TerminalSettings.statusBarPole, 0));
                items.add(new MenuItem(7, "menu1", "Na postój", "na_postoj", "menu1", TerminalSettings.statusBarParked, ic_menu_na_postoj));
                items.add(new MenuItem(8, "menu1", "Mina", "mina", "menu1", 0, 0));
                items.add(new MenuItem(9, "menu1", "menu 1", "menu2", "menu9", 0, 0));

                // Most entries of "menu2" in this arrangement name "menu1" as their fifth
                // argument, except "Zwrot zlecenia", "Wiadomości" and the position 9 entry.
                items.add(new MenuItem(1, "menu2", "Wolny do rejonu", "na_postoj_dojazd_wolny", "menu1", TerminalSettings.statusBarDriveFree, 0));
                items.add(new MenuItem(2, "menu2", "Zajęty do rejonu", "na_postoj_dojazd_zajety", "menu1", TerminalSettings.statusBarDriveBusy, 0));
                items.add(new MenuItem(3, "menu2", "Pracujący", "taxi_pracujacy", "menu1", 0, ic_menu_pracujacy));
                items.add(new MenuItem(4, "menu2", "Historia zleceń", "historia", "menu1", 0, ic_menu_historia));
                items.add(new MenuItem(5, "menu2", "Zwrot zlecenia", "zwrot_zlecenia", "menu2", 0, ic_menu_zwrot_zlecenia));
                items.add(new MenuItem(6, "menu2", "Info o taxi", "info_o_taxi", "menu1", 0, ic_menu_info_o_taxi));


                items.add(new MenuItem(7, "menu2", "Wiadomości", "menu20", "menu2", 0, ic_menu_koperta));

                items.add(new MenuItem(8, "menu2", "Z postoju", fromQueue, "menu1", TerminalSettings.statusBarLoggedIn, 0));
                items.add(new MenuItem(9, "menu2", "menu 2", "menu3", "menu1", 0, 0));

                // "menu20" here leaves position 3 empty, since "Mina" moved into "menu1".
                items.add(new MenuItem(1, "menu20", "Wiadomość", "wiadomosc", "menu2", 0, ic_menu_wiadomosc));
                items.add(new MenuItem(2, "menu20", "Telefon do klienta", clientPhone, "menu2", 0, ic_menu_tel_do_klienta));
                items.add(new MenuItem(4, "menu20", "Przedłuż dojazd", "przedluz_dojazd_do_klienta", "menu2", 0, ic_menu_przedluz_dojazd));
                items.add(new MenuItem(5, "menu20", "Awaria taxi", "awaria_samochodu", "menu2", 0, ic_menu_awaria));
                items.add(new MenuItem(6, "menu20", "Extra button 1", "dodatkowy_przycisk_1", "menu2", 0, 0));
                items.add(new MenuItem(7, "menu20", "Ostatnie wiadom.", "ostatnie_wiadomosci", "menu2", 0, ic_menu_lista_wiadomosci));
                items.add(new MenuItem(8, "menu20", "Klient w taxi", "klient_w_taxi", "menu2", 0, ic_menu_klient_w_taxi));
                items.add(new MenuItem(9, "menu20", "menu 2-1", "menu22", "menu2", 0, 0));


                // "menu22" fills positions 1 to 5 and 9, the same set as in type 0's panel 2
                // arrangement.
                items.add(new MenuItem(1, "menu22", "Łapka - klient", "lapka_z_postoju", "menu2", 0, ic_menu_klient_lapka));
                items.add(new MenuItem(2, "menu22", "Na pierwszego", "na_pierwszego", "menu2", 0, 0));

                items.add(new MenuItem(3, "menu22", "Ogłoszenia", "lista_ogloszen", "menu2", 0, ic_menu_ogloszenia));
                items.add(new MenuItem(4, "menu22", "Extra button 2", "dodatkowy_przycisk_2", "menu2", 0, 0));

                items.add(new MenuItem(5, "menu22", "Błędny adres", badAddress, "menu2", 0, ic_menu_bledny_adres));
                items.add(new MenuItem(9, "menu22", "menu 2-2", "menu2", "menu20", 0, 0));


                // "menu3" in this arrangement leaves position 5 empty and holds "Plan dyżurów",
                // which type 0 keeps in "menu2".
                items.add(new MenuItem(1, "menu3", "Podgląd zleceń", "podglad_zlecen", "menu3", 0, ic_menu_podglad_zlecen));

                // blackList appears only in type 2, in both of its panel arrangements.
                items.add(new MenuItem(2, "menu3", "Czarna lista", blackList, "menu3", 0, ic_menu_block));
                items.add(new MenuItem(3, "menu3", "blokada ekranu", screenLock, "menu3", 0, 0));
                items.add(new MenuItem(4, "menu3", "Terminowe", "podglad_terminowe", "menu3", 0, ic_menu_zlecenia_terminowe));
                 items.add(new MenuItem(6, "menu3", "Plan dyżurów", "plan_dyzurow", "menu3", 0, ic_menu_dyzury));

                items.add(new MenuItem(7, "menu3", "Zlecenia dostępne", "podglad_gielda", "menu3", 0, ic_menu_gielda));
                items.add(new MenuItem(8, "menu3", "Nie pokazuj", "podglad_gielda_off", "menu3", 0, 0));

                items.add(new MenuItem(9, "menu3", "menu 3", "menu4", "menu2", 0, 0));

                // "menu4" matches type 0's layout entry for entry.
                items.add(new MenuItem(1, "menu4", "Oceny klientów", "app_oceny", "menu4", 0, ic_menu_ocena));
                items.add(new MenuItem(2, "menu4", "Liczba zleceń (60-min)", "statystyka", "menu4", 0, ic_menu_liczba_zlecen));
                items.add(new MenuItem(3, "menu4", "Liczba zleceń (mc)", "statystyka_mc", "menu4", 0, ic_menu_liczba_zlecen));
                items.add(new MenuItem(4, "menu4", "RBG", summaryRbg, "menu4", 0, ic_menu_rbg));
                items.add(new MenuItem(5, "menu4", "Postoje info", "postoje_info", "menu4", 0, ic_menu_postoje_info));
                items.add(new MenuItem(6, "menu4", "Zmiana hasła", "zmiana_hasla", "menu4", 0, ic_menu_zmiana_hasla));
                items.add(new MenuItem(7, "menu4", "Lista Zlec. Wartościowe", distanceList, "menu4", 0, ic_menu_zlecenie_wartosciowe));
                items.add(new MenuItem(8, "menu4", "Payleven", "payleven", "menu4", 0, ic_menu_karta));
                items.add(new MenuItem(9, "menu4", "menu 4", "menu9", "menu3", 0, 0));

                // "menu9" leaves position 4 empty in this arrangement.
                items.add(new MenuItem(1, "menu9", "Info o programie", "o_programie", "menu9", 0, ic_menu_info));
                items.add(new MenuItem(2, "menu9", "Ustawienia", "settings", "menu9", 0, ic_menu_ustawienia));
                items.add(new MenuItem(3, "menu9", "GPS", "gps_satelity", "menu9", 0, ic_menu_gps));
                items.add(new MenuItem(5, "menu9", "Administrator", "menu91", "menu9", 0, ic_admin_panel));

                items.add(new MenuItem(6, "menu9", "Aktualizacja", "aktualizacja", "menu9", 0, ic_menu_aktualizacja));
                items.add(new MenuItem(7, "menu9", "Wyjście z programu", "exit", "menu9", 0, ic_menu_wyjscie));
                // Type 2 takes the "Koniec pracy" action from the shiftEnd constant, while types
                // 0, 1 and 3 use the literal "koniec_pracy".
                items.add(new MenuItem(8, "menu9", "Koniec pracy", shiftEnd, "menu9", 0, ic_menu_koniec_pracy));
                items.add(new MenuItem(9, "menu9", "menu 5", "menu1", "menu4", 0, 0));

                // Same admin submenu as in type 0, linking back to "menu9".
                items.add(new MenuItem(1, "menu91", "Zawieszenia kierowców", adminSuspensions, "menu9", 0, ic_admin_block));
                items.add(new MenuItem(2, "menu91", "Ustawienie hasła", adminPassword, "menu9", 0, ic_admin_password));
                items.add(new MenuItem(3, "menu91", "Zmiana nr telefonu", adminPhoneNumber, "menu9", 0, ic_admin_settings_phone));
                items.add(new MenuItem(9, "menu91", "menu 5-1", "menu9", "menu9", 0, 0));
            } else {
                // "menu1" fills every position from 1 to 9 here.
                items.add(new MenuItem(1, "menu1", "Stan w rejonach", "stan_na_postojach", "menu1", 0, ic_menu_stan_w_rejonach));
                items.add(new MenuItem(2, "menu1", "Rejestracja zlecenia", registerOrder, "menu1", TerminalSettings.statusBarOrder, 0));
                items.add(new MenuItem(3, "menu1", "Zgłoszenie dyspozytora", registerDispatcherSet, "menu1", TerminalSettings.statusBarDriveFree, 0));
                items.add(new MenuItem(4, "menu1", "Dyspozytor mobilny", mobileDispatcher, "menu1", 0, 0));
                items.add(new MenuItem(5, "menu1", "Na postój", "na_postoj", "menu1", TerminalSettings.statusBarParked, ic_menu_na_postoj));

                items.add(new MenuItem(6, "menu1", "Mina", "mina", "menu1", 0, 0));
                items.add(new MenuItem(7, "menu1", "Przerwa w pracy", workBreak, "menu1", TerminalSettings.statusBarBreak, ic_menu_przerwa));
                items.add(new MenuItem(8, "menu1", "Słupek", "na_postoj_slupek", "menu1", TerminalSettings.statusBarPole, 0));
                items.add(new MenuItem(9, "menu1", "menu 1", "menu2", "menu9", 0, 0));

                // In this arrangement the "menu2" entries name "menu2" as their fifth argument,
                // unlike the panel 2 branch, where most name "menu1".
                items.add(new MenuItem(1, "menu2", "Wolny do rejonu", "na_postoj_dojazd_wolny", "menu2", TerminalSettings.statusBarDriveFree, 0));
                items.add(new MenuItem(2, "menu2", "Zajęty do rejonu", "na_postoj_dojazd_zajety", "menu2", TerminalSettings.statusBarDriveBusy, 0));
                items.add(new MenuItem(3, "menu2", "Pracujący", "taxi_pracujacy", "menu2", 0, ic_menu_pracujacy));
                items.add(new MenuItem(4, "menu2", "Info o taxi", "info_o_taxi", "menu2", 0, ic_menu_info_o_taxi));
                items.add(new MenuItem(5, "menu2", "Wiadomości", "menu20", "menu2", 0, ic_menu_koperta));
                items.add(new MenuItem(6, "menu2", "Historia zleceń", "historia", "menu2", 0, ic_menu_historia));
                items.add(new MenuItem(7, "menu2", "Zwrot zlecenia", "zwrot_zlecenia", "menu2", 0, ic_menu_zwrot_zlecenia));

                items.add(new MenuItem(8, "menu2", "Z postoju", fromQueue, "menu2", TerminalSettings.statusBarLoggedIn, 0));
                items.add(new MenuItem(9, "menu2", "menu 2", "menu3", "menu1", 0, 0));

                // "menu20" leaves position 3 empty here as well.
                items.add(new MenuItem(1, "menu20", "Wiadomość", "wiadomosc", "menu2", 0, ic_menu_wiadomosc));
                items.add(new MenuItem(2, "menu20", "Telefon do klienta", clientPhone, "menu2", 0, ic_menu_tel_do_klienta));
                items.add(new MenuItem(4, "menu20", "Awaria taxi", "awaria_samochodu", "menu2", 0, ic_menu_awaria));
                items.add(new MenuItem(5, "menu20", "Ostatnie wiadom.", "ostatnie_wiadomosci", "menu2", 0, ic_menu_lista_wiadomosci));
                items.add(new MenuItem(6, "menu20", "Przedłuż dojazd", "przedluz_dojazd_do_klienta", "menu2", 0, ic_menu_przedluz_dojazd));
                items.add(new MenuItem(7, "menu20", "Klient w taxi", "klient_w_taxi", "menu2", 0, ic_menu_klient_w_taxi));
                items.add(new MenuItem(8, "menu20", "Extra button 1", "dodatkowy_przycisk_1", "menu2", 0, 0));
                items.add(new MenuItem(9, "menu20", "menu 2-1", "menu22", "menu2", 0, 0));

                // "menu22" here uses positions 1, 2, 3, 5, 6 and 9, matching type 0's else
                // arrangement.
                items.add(new MenuItem(1, "menu22", "Łapka - klient", "lapka_z_postoju", "menu2", 0, ic_menu_klient_lapka));
                items.add(new MenuItem(2, "menu22", "Na pierwszego", "na_pierwszego", "menu2", 0, 0));

                items.add(new MenuItem(3, "menu22", "Ogłoszenia", "lista_ogloszen", "menu2", 0, ic_menu_ogloszenia));
                items.add(new MenuItem(5, "menu22", "Extra button 2", "dodatkowy_przycisk_2", "menu2", 0, 0));

                items.add(new MenuItem(6, "menu22", "Błędny adres", badAddress, "menu2", 0, ic_menu_bledny_adres));
                items.add(new MenuItem(9, "menu22", "menu 2-2", "menu2", "menu20", 0, 0));


                // "Czarna lista" takes position 1 of "menu3" in this arrangement, and position 2
                // stays empty.
                items.add(new MenuItem(1, "menu3", "Czarna lista", blackList, "menu3", 0, ic_menu_block));
                items.add(new MenuItem(3, "menu3", "Nie pokazuj", "podglad_gielda_off", "menu3", 0, 0));
                items.add(new MenuItem(4, "menu3", "blokada ekranu", screenLock, "menu3", 0, 0));
                items.add(new MenuItem(5, "menu3", "Podgląd zleceń", "podglad_zlecen", "menu3", 0, ic_menu_podglad_zlecen));
                items.add(new MenuItem(6, "menu3", "Terminowe", "podglad_terminowe", "menu3", 0, ic_menu_zlecenia_terminowe));
                items.add(new MenuItem(7, "menu3", "Zlecenia dostępne", "podglad_gielda", "menu3", 0, ic_menu_gielda));
                // "Plan dyżurów" here names "menu2" as its fifth argument, while in the panel 2
                // branch it names "menu3".
                items.add(new MenuItem(8, "menu3", "Plan dyżurów", "plan_dyzurow", "menu2", 0, ic_menu_dyzury));


                items.add(new MenuItem(9, "menu3", "menu 3", "menu4", "menu2", 0, 0));

                // "menu4" is again identical to the other arrangements of types 0 and 2.
                items.add(new MenuItem(1, "menu4", "Oceny klientów", "app_oceny", "menu4", 0, ic_menu_ocena));
                items.add(new MenuItem(2, "menu4", "Liczba zleceń (60-min)", "statystyka", "menu4", 0, ic_menu_liczba_zlecen));
                items.add(new MenuItem(3, "menu4", "Liczba zleceń (mc)", "statystyka_mc", "menu4", 0, ic_menu_liczba_zlecen));
                items.add(new MenuItem(4, "menu4", "RBG", summaryRbg, "menu4", 0, ic_menu_rbg));
                items.add(new MenuItem(5, "menu4", "Postoje info", "postoje_info", "menu4", 0, ic_menu_postoje_info));
                items.add(new MenuItem(6, "menu4", "Zmiana hasła", "zmiana_hasla", "menu4", 0, ic_menu_zmiana_hasla));
                items.add(new MenuItem(7, "menu4", "Lista Zlec. Wartościowe", distanceList, "menu4", 0, ic_menu_zlecenie_wartosciowe));
                items.add(new MenuItem(8, "menu4", "Payleven", "payleven", "menu4", 0, ic_menu_karta));
                items.add(new MenuItem(9, "menu4", "menu 4", "menu9", "menu3", 0, 0));

                // "menu9" leaves position 8 empty in this arrangement.
                items.add(new MenuItem(1, "menu9", "Info o programie", "o_programie", "menu9", 0, ic_menu_info));
                items.add(new MenuItem(2, "menu9", "Ustawienia", "settings", "menu9", 0, ic_menu_ustawienia));
                items.add(new MenuItem(3, "menu9", "Administrator", "menu91", "menu9", 0, ic_admin_panel));
                items.add(new MenuItem(4, "menu9", "GPS", "gps_satelity", "menu9", 0, ic_menu_gps));
                items.add(new MenuItem(5, "menu9", "Wyjście z programu", "exit", "menu9", 0, ic_menu_wyjscie));
                items.add(new MenuItem(6, "menu9", "Koniec pracy", shiftEnd, "menu9", 0, ic_menu_koniec_pracy));

                items.add(new MenuItem(7, "menu9", "Aktualizacja", "aktualizacja", "menu9", 0, ic_menu_aktualizacja));
                items.add(new MenuItem(9, "menu9", "menu 5", "menu1", "menu4", 0, 0));


                // Admin submenu, unchanged from the other arrangements of types 0 and 2.
                items.add(new MenuItem(1, "menu91", "Zawieszenia kierowców", adminSuspensions, "menu9", 0, ic_admin_block));
                items.add(new MenuItem(2, "menu91", "Ustawienie hasła", adminPassword, "menu9", 0, ic_admin_password));
                items.add(new MenuItem(3, "menu91", "Zmiana nr telefonu", adminPhoneNumber, "menu9", 0, ic_admin_settings_phone));
                items.add(new MenuItem(9, "menu91", "menu 5-1", "menu9", "menu9", 0, 0));
            }
        } else if (menuType == 3) {



            // Each menu in type 3 names itself as the fifth argument of its entries, and the
            // position 9 entries chain menu1, menu2, menu3, menu4, menu9 and back to menu1.
            items.add(new MenuItem(1, "menu1", "Stan w rejonach", "stan_na_postojach", "menu1", 0, ic_menu_stan_w_rejonach));
            items.add(new MenuItem(2, "menu1", "Wolny do rejonu", "na_postoj_dojazd_wolny", "menu1", TerminalSettings.statusBarDriveFree, 0));
            items.add(new MenuItem(3, "menu1", "Przerwa w pracy", workBreak, "menu1", 0, ic_menu_przerwa));
            items.add(new MenuItem(4, "menu1", "Historia zleceń", "historia", "menu1", 0, ic_menu_historia));
            items.add(new MenuItem(5, "menu1", "Zwrot zlecenia", "zwrot_zlecenia", "menu1", 0, ic_menu_zwrot_zlecenia));

            items.add(new MenuItem(6, "menu1", "Ogłoszenia", "lista_ogloszen", "menu1", 0, ic_menu_ogloszenia));

            items.add(new MenuItem(7, "menu1", "Wiadomość", "wiadomosc", "menu1", 0, ic_menu_wiadomosc));
            items.add(new MenuItem(8, "menu1", "Ostatnie wiadom.", "ostatnie_wiadomosci", "menu1", 0, ic_menu_lista_wiadomosci));

            items.add(new MenuItem(9, "menu1", "menu 1", "menu2", "menu9", 0, 0));


            // "menu2" collects client-related actions together with "Koniec pracy" and "Wyjście z
            // programu", filling all nine positions.
            items.add(new MenuItem(1, "menu2", "Telefon do klienta", clientPhone, "menu2", 0, ic_menu_tel_do_klienta));
            items.add(new MenuItem(2, "menu2", "Mina", "mina", "menu2", 0, 0));
            items.add(new MenuItem(3, "menu2", "Na pierwszego", "na_pierwszego", "menu2", 0, 0));
            items.add(new MenuItem(4, "menu2", "Klient w taxi", "klient_w_taxi", "menu2", 0, ic_menu_klient_w_taxi));

            items.add(new MenuItem(5, "menu2", "Awaria taxi", "awaria_samochodu", "menu2", 0, ic_menu_awaria));
            items.add(new MenuItem(6, "menu2", "Przedłuż dojazd", "przedluz_dojazd_do_klienta", "menu2", 0, ic_menu_przedluz_dojazd));


            items.add(new MenuItem(7, "menu2", "Koniec pracy", "koniec_pracy", "menu2", 0, ic_menu_koniec_pracy));
            items.add(new MenuItem(8, "menu2", "Wyjście z programu", "exit", "menu2", 0, ic_menu_wyjscie));

            items.add(new MenuItem(9, "menu2", "menu 2", "menu3", "menu1", 0, 0));

            // "menu3" mixes statistics, taxi info, "Aktualizacja" and "Ustawienia", filling all
            // nine positions.
            items.add(new MenuItem(1, "menu3", "Podgląd zleceń", "podglad_zlecen", "menu3", 0, ic_menu_podglad_zlecen));
            items.add(new MenuItem(2, "menu3", "Liczba zleceń (60-min)", "statystyka", "menu3", 0, ic_menu_liczba_zlecen));
            items.add(new MenuItem(3, "menu3", "Liczba zleceń (mc)", "statystyka_mc", "menu3", 0, ic_menu_liczba_zlecen));
            items.add(new MenuItem(4, "menu3", "Pracujący", "taxi_pracujacy", "menu3", 0, ic_menu_pracujacy));
            items.add(new MenuItem(5, "menu3", "Info o taxi", "info_o_taxi", "menu3", 0, ic_menu_info_o_taxi));

            items.add(new MenuItem(6, "menu3", "Aktualizacja", "aktualizacja", "menu3", 0, ic_menu_aktualizacja));
            items.add(new MenuItem(7, "menu3", "Oceny klientów", "app_oceny", "menu3", 0, ic_menu_ocena));

            items.add(new MenuItem(8, "menu3", "Ustawienia", "settings", "menu3", 0, ic_menu_ustawienia));
            items.add(new MenuItem(9, "menu3", "menu 3", "menu4", "menu2", 0, 0));

            // "menu4" leaves position 7 empty, so findItem("menu4", 7) returns null in this
            // layout.
            items.add(new MenuItem(1, "menu4", "Postoje info", "postoje_info", "menu4", 0, ic_menu_postoje_info));
            items.add(new MenuItem(2, "menu4", "RBG", summaryRbg, "menu4", 0, ic_menu_rbg));


            items.add(new MenuItem(3, "menu4", "Info o programie", "o_programie", "menu4", 0, ic_menu_info));

            items.add(new MenuItem(4, "menu4", "Nie pokazuj", "podglad_gielda_off", "menu4", 0, 0));
            items.add(new MenuItem(5, "menu4", "blokada ekranu", screenLock, "menu4", 0, 0));

            items.add(new MenuItem(6, "menu4", "Payleven", "payleven", "menu4", 0, ic_menu_karta));
            items.add(new MenuItem(8, "menu4", "GPS", "gps_satelity", "menu4", 0, ic_menu_gps));

            items.add(new MenuItem(9, "menu4", "menu 4", "menu9", "menu3", 0, 0));

            // "menu9" in type 3 holds the status actions that carry statusBar values, so a caller
            // looking for these entries must search "menu9" here instead of "menu1".
            items.add(new MenuItem(1, "menu9", "Zajęty do rejonu", "na_postoj_dojazd_zajety", "menu9", TerminalSettings.statusBarDriveBusy, 0));

            items.add(new MenuItem(2, "menu9", "Z postoju", fromQueue, "menu9", TerminalSettings.statusBarLoggedIn, 0));
            items.add(new MenuItem(3, "menu9", "Na postój", "na_postoj", "menu9", TerminalSettings.statusBarParked, ic_menu_na_postoj));


            items.add(new MenuItem(4, "menu9", "Słupek",  "na_postoj_slupek" , "menu9", TerminalSettings.statusBarPole, 0));
            items.add(new MenuItem(5, "menu9", "Plan dyżurów", "plan_dyzurow", "menu9", 0, ic_menu_dyzury));
            items.add(new MenuItem(6, "menu9", "Terminowe", "podglad_terminowe", "menu9", 0, ic_menu_zlecenia_terminowe));

            items.add(new MenuItem(7, "menu9", "Zlecenia dostępne", "podglad_gielda", "menu9", 0, ic_menu_gielda));
            items.add(new MenuItem(8, "menu9", "Zmiana hasła", "zmiana_hasla", "menu9", 0, ic_menu_zmiana_hasla));

            // Position 9 of "menu9" closes the cycle back to "menu1", keeping the same loop of
            // top-level menus as types 0 and 2.
            items.add(new MenuItem(9, "menu9", "menu 5", "menu1", "menu4", 0, 0));


        }
    }

}
