/*
 * Flattens a list of Glossar entries into one alphabetical list for a ListView, with a String
 * header row for each first letter followed by the entries that start with it. generateData
 * rebuilds that flat list in filtered, and getCount, getItem and getView read it. getView picks
 * the row layout by checking whether the item is a Glossar or a String. The full list from the
 * constructor or setGlossaries is kept in glossaries, so filterData can always rebuild from it.
 */
package ch.alredex.android.tablet.glossary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.alredex.android.R;
import ch.alredex.android.data.Glossar;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class GlossaryAdapter extends BaseAdapter {

	private final Context context;
	private List<Glossar> glossaries;
	private List<Object> filtered;

	public GlossaryAdapter(Context context, List<Glossar> glossaries) {
		this.context = context;
		this.glossaries = glossaries;
		generateData(glossaries);
	}

	/**
	 * Sorts the given list in place by upper-cased title, collects the distinct upper-cased first
	 * letters in sorted order, then appends each letter followed by its entries. For titles
	 * "beta", "Alpha" and "apple" the result is "A", Alpha, apple, "B", beta, so getCount is 5.
	 * Every title must be non-null and at least one character long, because substring(0, 1) is
	 * called on it.
	 */
	private void generateData(List<Glossar> glossaries) {
		// sort the list
		Collections.sort(glossaries, new Comparator<Glossar>() {
			@Override
			public int compare(Glossar lhs, Glossar rhs) {
				return lhs.getTitle().toUpperCase().compareTo(rhs.getTitle().toUpperCase());
			}
		});
		// get section letters
		Collection<String> letters = Lists.transform(glossaries, new Function<Glossar, String>() {
			@Override
			public String apply(Glossar input) {
				return input.getTitle().substring(0, 1).toUpperCase();
			}
		});
		// remove duplicates
		Collection<String> nodupes = new HashSet<String>(letters);
		// The HashSet drops repeated letters but keeps no order, so the copy is sorted next.
		List<String> list = new ArrayList<String>(nodupes);
		// sort
		Collections.sort(list);
		// generate data
		filtered = new ArrayList<Object>();
		for (final String letter : list) {
			filtered.add(letter);
			Collection<Glossar> glossaryList = Collections2.filter(glossaries, new Predicate<Glossar>() {
				@Override
				public boolean apply(Glossar glossar) {
					return glossar != null && glossar.getTitle().substring(0, 1).toUpperCase().equals(letter);
				}
			});
			filtered.addAll(glossaryList);
		}
	}

	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public Object getItem(int i) {
		return filtered.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// get Object
		Object object = getItem(i);

		// A recycled view is reused only when its tag holds the holder type for this row kind;
		// otherwise the other row layout is inflated.
		if (object instanceof Glossar) {
			ViewHolder holder;
			Glossar glossar = (Glossar) object;
			if (view != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.glossary_list_entry, viewGroup, false);
				holder = new ViewHolder();
				holder.textView = view.findViewById(R.id.glossary_text);
				view.setTag(holder);
			}
			holder.textView.setText(glossar.getTitle());
		} else {
			HeaderViewHoler holder;
			String headline = (String) object;
			if (view != null && view.getTag() instanceof HeaderViewHoler) {
				holder = (HeaderViewHoler) view.getTag();
			} else {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.glossary_header_entry, viewGroup, false);
				holder = new HeaderViewHoler();
				holder.textView = view.findViewById(R.id.glossary_header_text);
				view.setTag(holder);
			}
			holder.textView.setText(headline);
		}
		return view;
	}

	/**
	 * Regroups the new source list but does not call notifyDataSetChanged; the caller does that.
	 */
	public void setGlossaries(List<Glossar> glossaries) {
		this.glossaries = glossaries;
		generateData(glossaries);
	}

	/**
	 * Matches the query case-insensitively anywhere in the title and regroups only the matches.
	 * glossaries is left untouched, so an empty or null query restores the full list. For "ap"
	 * over Alpha, apple and Banana, only apple matches, giving "A", apple.
	 */
	public void filterData(String queryText) {
		if (queryText == null || queryText.isEmpty()) {
			generateData(this.glossaries);
		} else {
			List<Glossar> glossaries = new ArrayList<Glossar>();
			for (Glossar glossar : this.glossaries) {
				if (glossar.getTitle().toUpperCase().contains(queryText.toUpperCase())) {
					glossaries.add(glossar);
				}
			}
			generateData(glossaries);
		}
		notifyDataSetChanged();
	}

	private class ViewHolder {
		TextView textView;
	}

	private class HeaderViewHoler {
		TextView textView;
	}
}
