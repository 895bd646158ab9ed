/*
 * Builds a grouped, alphabetised country list for a ListView. The constructor sorts the given
 * countries with a comparator chosen by Business.language, then walks them and inserts a header
 * row each time the first letter changes, filling items and indexByLetter as it goes. getView
 * draws each item as a header or a country row, chosen by CountryItem.viewType. The companion
 * functions map accented capitals to plain letters and compare by a fixed character order. Both
 * the comparator and the header letters use these mappings, so each country's header matches where
 * it sorts.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.Country

class CountryAdapter(private val context: Context, countryList: ArrayList<Country>) : BaseAdapter() {
    /**
     * Holds rows in display order, with header and country rows mixed. It is built once in init
     * and ends the same length as the grown country list.
     */
    var items = ArrayList<CountryItem>()

    // position of each letter tag in the list
    var indexByLetter: LinkedHashMap<String, Int>? = null
    /**
     * When false, the dial code is INVISIBLE rather than GONE, so it still keeps its space in the
     * row.
     */
    var showCode = false
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        val item = items[position]
        // Header rows and country rows use different layouts. Because getViewTypeCount returns 2,
        // the list only hands back a recycled view of the same type, so the holder cast in each
        // branch matches the holder built there.
        if (getItemViewType(position) == 0) {
            val holder: TagViewHolder
            if (view == null) {
                holder = TagViewHolder()
                view = LayoutInflater.from(context).inflate(R.layout.item_country_tag, null)
                holder.tagView = view.findViewById(R.id.tvTag)
                view.tag = holder
            } else {
                holder = view.tag as TagViewHolder
            }
            holder.tagView?.text = item.country.areaName
        } else {
            val holder: DataViewHolder
            if (view == null) {
                holder = DataViewHolder()
                view = LayoutInflater.from(context).inflate(R.layout.item_country, null)
                holder.nameView = view.findViewById(R.id.tvCountry)
                holder.codeView = view.findViewById(R.id.tvCountryCode)
                view.tag = holder
            } else {
                holder = view.tag as DataViewHolder
            }
            holder.nameView?.text = item.country.areaName
            // The '+' prefix is added here, and the text is filled in whether or not the code is
            // shown.
            holder.codeView?.text = '+'.toString() + item.country.code
            if (showCode) {
                holder.codeView?.visibility = View.VISIBLE
            } else {
                holder.codeView?.visibility = View.INVISIBLE
            }
        }
        return view
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Ids are just positions, so an item's id changes if rows are inserted before it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType()
    }

    class TagViewHolder {
        var tagView: TextView? = null
    }

    class DataViewHolder {
        var nameView: TextView? = null
        var codeView: TextView? = null
    }

    class CountryItem(val country: Country) {
        // 0 = letter tag (no code), 1 = country row
        fun viewType(): Int {
            // Header rows are built from a Country with only areaName set, so they come out as
            // type 0 when their code is null or empty. Any country whose code is null or empty is
            // drawn as a header too.
            return if (country.code.isNullOrEmpty()) 0 else 1
        }
    }

    /**
     * Orders countries for the current Business.language. zh-CN compares by pinyin. German and
     * Hungarian compare by a fixed character-order table after listed accented capitals are mapped
     * to plain ones. French, Polish, Czech and Slovak use plain compareTo after that mapping, and
     * every other language uses plain compareTo on areaName.
     */
    class CountryComparator(private val adapter: CountryAdapter) : Comparator<Country> {
        override fun compare(country1: Country, country2: Country): Int {
            return when (Business.language) {
                "zh-CN" -> {
                    country1.pinyin.compareTo(country2.pinyin)
                }
                "de" -> {
                    // Mapping capitals such as Ö to O first makes a name like Österreich sort
                    // among the O names, which matches the O header that init gives it.
                    compareGerman(normalizeGerman(country1).areaName, normalizeGerman(country2).areaName)
                }
                "fr" -> {
                    // String.compareTo orders by UTF-16 code unit, so accented letters that
                    // normalizeFrench does not map sort by their raw code values.
                    normalizeFrench(country1).areaName.compareTo(normalizeFrench(country2).areaName)
                }
                "hu" -> {
                    compareHungarian(normalizeHungarian(country1).areaName, normalizeHungarian(country2).areaName)
                }
                "pl" -> {
                    normalizePolish(country1).areaName.compareTo(normalizePolish(country2).areaName)
                }
                "cs" -> {
                    normalizeCzech(country1).areaName.compareTo(normalizeCzech(country2).areaName)
                }
                "sk" -> {
                    normalizeSlovak(country1).areaName.compareTo(normalizeSlovak(country2).areaName)
                }
                else -> {
                    country1.areaName.compareTo(country2.areaName)
                }
            }
        }
    }

    init {
        // tag holds the letter of the current group. It starts with no letter, so the first
        // country always opens a header.
        var tag = ""
        indexByLetter?.clear()
        // Sorts the caller's list in place, and the header rows below are inserted into that same
        // list, so the caller sees both changes.
        countryList.sortWith(CountryComparator(this))
        // the list grows as letter tags are inserted, so its size is read on every pass
        var i = 0
        // Example with sorted Albania, Algeria, Brazil. At i=0 the letter A differs, so header A
        // goes in at 0 and Albania shifts to 1. At i=1 and i=2 the Albania and Algeria rows are
        // added. At i=3 Brazil gives B, so header B goes in at 3 with indexByLetter B=3. At i=4
        // the loop reaches Brazil again, now matching tag, and adds its row, so items ends with 6
        // entries.
        while (i < countryList.size) {
            val country: Country = countryList.get(i)
            // Applies the same accent mapping as the comparator for each language, but only to the
            // first character, so headers agree with the sort order. zh-CN takes the first pinyin
            // letter instead.
            val letter: String = when (Business.language) {
                "zh-CN" -> {
                    country.pinyin.substring(0, 1)
                }
                "de" -> {
                    country.areaName.substring(0, 1).replace("Ä", "A").replace("Å", "A").replace("Ö", "O").replace("Ü", "U")
                }
                "fr" -> {
                    country.areaName.substring(0, 1).replace("Î", "I").replace("É", "E")
                }
                "hu" -> {
                    country.areaName.substring(0, 1).replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ő", "O").replace("Ö", "O").replace("Ú", "U").replace("Ü", "U").replace("Ű", "U")
                }
                "pl" -> {
                    country.areaName.substring(0, 1).replace("Ą", "A").replace("Ć", "C").replace("Ę", "E").replace("Ł", "L").replace("Ń", "N").replace("Ó", "O").replace("Ś", "S").replace("Ź", "Z").replace("Ż", "Z")
                }
                "cs" -> {
                    country.areaName.substring(0, 1).replace("Á", "A").replace("Č", "C").replace("Í", "I").replace("Ř", "R").replace("Š", "S")
                }
                "sk" -> {
                    country.areaName.substring(0, 1).replace("Č", "C").replace("Í", "I").replace("Š", "S")
                }
                else -> {
                    country.areaName.substring(0, 1)
                }
            }
            // After the header is inserted at i, the country moves to i+1. The i++ brings the loop
            // back to it on the next pass, where it now matches tag and gets its own row.
            if (letter != tag) {
                // The header is a Country made through its no-argument constructor by reflection,
                // with only areaName set to the letter.
                val tagRegion = Country::class.java.newInstance()
                tagRegion.areaName = letter
                countryList.add(i, tagRegion)
                if (indexByLetter == null) {
                    indexByLetter = linkedMapOf(letter to i)
                } else {
                    // A letter that appears again later in the list overwrites its earlier index,
                    // since the map keeps one entry per key.
                    indexByLetter!![letter] = i
                }
                val item = CountryItem(tagRegion)
                items.add(i, item)
                tag = letter
            } else {
                val item = CountryItem(country)
                items.add(i, item)
            }
            i++
        }
    }

    companion object {
        /**
         * Only the listed capitals are mapped; lowercase accented letters are left for
         * compareGerman's table to order.
         */
        fun normalizeGerman(country: Country): Country {
            val normalized = country.copy()
            normalized.areaName = country.areaName.replace("Ä", "A").replace("Å", "A").replace("Ö", "O").replace("Ü", "U")
            return normalized
        }
        /**
         * Compares character by character, using each character's index in a fixed order string. A
         * character absent from the string gets -1, so it sorts before every listed one, and two
         * different absent characters tie. The first differing index decides, returned as the
         * difference. If one name is a prefix of the other, the shorter sorts first: Niger vs
         * Nigeria matches for 5 characters, and since maxLen equals the first length, the result
         * is -1.
         */
        fun compareGerman(str1: String, str2: String): Int {
            val diacritics = " ()-.A\u00C4\u00C5BCDEFGHIJKLMNO\u00D6PQRSTUVWXYZa\u00E3\u00E4bc\u00E7de\u00E9fghi\u00EDjklmno\u00F6pqrstu\u00FCvwxyz\u00DF"
            val maxLen = Math.min(str1.length, str2.length)
            for (i in 0 until maxLen) {
                val idx1 = diacritics.indexOf(str1.get(i))
                val idx2 = diacritics.indexOf(str2.get(i))
                if (idx1 != idx2) {
                    return idx1 - idx2
                }
            }
            if (str1.length != str2.length) {
                return if (maxLen == str1.length) -1 else 1
            }
            return 0
        }
        fun normalizeFrench(country: Country): Country {
            val normalized = country.copy()
            normalized.areaName = country.areaName.replace("Î", "I").replace("É", "E")
            return normalized
        }
        fun normalizeHungarian(country: Country): Country {
            val normalized = country.copy()
            normalized.areaName = country.areaName.replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ő", "O").replace("Ö", "O").replace("Ú", "U").replace("Ü", "U").replace("Ű", "U")
            return normalized
        }
        /**
         * Uses the same scheme as compareGerman with a Hungarian order table, so the prefix, tie
         * and missing-character rules are the same.
         */
        fun compareHungarian(str1: String, str2: String): Int {
            val diacritics = " ()-.A\u00C1BCDE\u00C9FGHI\u00CDJKLMNO\u00D3\u00D6\u0150PQRSTU\u00DA\u00DC\u0170VWXYZa\u00E1bcde\u00E9fghi\u00EDjklmno\u00F3\u00F6\u0151pqrstu\u00FA\u00FC\u0171vwxyz"
            val maxLen = Math.min(str1.length, str2.length)
            for (i in 0 until maxLen) {
                val idx1 = diacritics.indexOf(str1.get(i))
                val idx2 = diacritics.indexOf(str2.get(i))
                if (idx1 != idx2) {
                    return idx1 - idx2
                }
            }
            if (str1.length != str2.length) {
                return if (maxLen == str1.length) -1 else 1
            }
            return 0
        }
        /**
         * Like the other normalisers, this maps only the listed capitals; the comparator then
         * compares the results with plain compareTo.
         */
        fun normalizePolish(country: Country): Country {
            val normalized = country.copy()
            normalized.areaName = country.areaName.replace("Ą", "A").replace("Ć", "C").replace("Ę", "E").replace("Ł", "L").replace("Ń", "N").replace("Ó", "O").replace("Ś", "S").replace("Ź", "Z").replace("Ż", "Z")
            return normalized
        }
        fun normalizeCzech(country: Country): Country {
            val normalized = country.copy()
            normalized.areaName = country.areaName.replace("Á", "A").replace("Č", "C").replace("Í", "I").replace("Ř", "R").replace("Š", "S")
            return normalized
        }
        fun normalizeSlovak(country: Country): Country {
            val normalized = country.copy()
            normalized.areaName = country.areaName.replace("Č", "C").replace("Í", "I").replace("Š", "S")
            return normalized
        }
    }
}
