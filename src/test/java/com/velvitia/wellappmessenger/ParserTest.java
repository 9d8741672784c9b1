package com.velvitia.wellappmessenger;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvitia.wellappmessenger.actions.ActionGetCountriesAdapter;
import com.velvitia.wellappmessenger.authsync.Contact;
import com.velvitia.wellappmessenger.classes.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The parsing rules the jobs rest on: the owner's phone key against the contacts' key, and the
 * country rows of the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    // Registration stores cleanPhoneNumber(code + typed number); the sync matches it against the
    // contact key of the same number as another user's address book holds it.
    @Test
    public void ownerPhoneEqualsTheContactKeyOfTheSameNumber() throws Exception {
        String[][] cases = {
                {"44", "07700-900-123", "07700 900123", "GB"},    // trunk 0 typed after the code
                {"7", "916-123-45-67", "8 (916) 123-45-67", "RU"}, // trunk 8 in the address book
                {"39", "06-1234-5678", "+39 06 1234 5678", "IT"},  // a 0 that is part of the number
        };
        for (String[] c : cases) {
            Contact contact = new Contact();
            contact.setRawPhone(Helpers.phoneNumberUtil.parseAndKeepRawInput(c[2], c[3]));
            assertEquals(contact.getGlobalPhone(), Helpers.Parser.cleanPhoneNumber(c[0] + c[1]));
        }
        assertEquals("447700900123", Helpers.Parser.cleanPhoneNumber("44" + "07700-900-123"));
    }

    // Each "code;name" entry must bind to its whole name and "+code".
    @Test
    public void everyCountryRowShowsItsNameAndCode() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> countries = Arrays.asList(context.getResources().getStringArray(R.array.countries_data));
        ActionGetCountriesAdapter adapter = new ActionGetCountriesAdapter(countries);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        TextView name = (TextView) holder.itemView.findViewById(R.id.action_getcountries_country_name);
        TextView code = (TextView) holder.itemView.findViewById(R.id.action_getcountries_country_code);
        for (int i = 0; i < countries.size(); i++) {
            adapter.onBindViewHolder(holder, i);
            String[] parts = countries.get(i).split(";");
            assertEquals(parts[1], name.getText().toString());
            assertEquals("+" + parts[0], code.getText().toString());
        }
    }
}
