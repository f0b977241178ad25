/*
 * Filters the bank list on each search edit. filteredBanks holds the full source list, and
 * allBanks is the list the adapter shows. allBanks is rebuilt in place and the adapter is then
 * notified.
 */
package com.melvitix.mobilebank;

import android.text.Editable;
import android.text.TextWatcher;

import com.melvitix.core.model.BankInformation;

final class SearchTextWatcher implements TextWatcher {
    final BankInformationActivity activity;

    SearchTextWatcher(BankInformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String tempName = activity.searchEditText.getText().toString();
        // Empty text copies every entry back, restoring the full list.
        if (tempName == null || tempName.equals("")) {
            activity.allBanks.removeAll(activity.allBanks);
            for (int i = 0; i < activity.filteredBanks.size(); i++) {
                activity.allBanks.add((BankInformation) activity.filteredBanks.get(i));
            }
            activity.bankAdapter.notifyDataSetChanged();
            return;
        }
        activity.allBanks.removeAll(activity.allBanks);
        for (int i = 0; i < activity.filteredBanks.size(); i++) {
            // Matching is a case-sensitive substring test on name, e.g. "Bank" matches "City Bank"
            // but not "citybank".
            if (((BankInformation) activity.filteredBanks.get(i)).name.contains(tempName)) {
                activity.allBanks.add((BankInformation) activity.filteredBanks.get(i));
            }
        }
        activity.bankAdapter.notifyDataSetChanged();
    }
}
