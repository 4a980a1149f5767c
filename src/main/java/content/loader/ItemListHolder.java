/*
 * Holds the list of Item objects passed at construction. The reference is stored as given, so
 * later changes the caller makes to that list are visible here.
 */
package content.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import config.Option;

import java.util.List;

import model.Item;

public class ItemListHolder {

    private final List<Item> items;

    public ItemListHolder(@RecentlyNonNull final Context context, @RecentlyNonNull final List<Item> items,
                          @RecentlyNonNull Bundle args, Option option) {
        this.items = items;
    }
}
