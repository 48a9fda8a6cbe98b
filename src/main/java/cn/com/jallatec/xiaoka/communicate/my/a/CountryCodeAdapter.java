/*
 * List adapter for country call-rate rows, grouped under letter headers. setItems supplies
 * SortModel entries, each wrapping an SDK RateInfo. getView renders a row with the country name
 * and code, a flag drawable looked up by name, the dial code from the static codes table and the
 * land and mobile per-minute rates. A header letter appears above a row when it is the first row
 * whose sort letters start with that character. That lookup comes from the SectionIndexer methods,
 * so items should already be ordered by sort letters for each letter to form one block.
 */
package cn.com.jallatec.xiaoka.communicate.my.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.SortModel;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountryCodeAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    /**
     * Starts empty so getCount returns 0 before setItems is called.
     */
    private List<SortModel> items = new ArrayList<>();
    /**
     * Shared by every adapter instance and filled once when the class loads; maps a two-letter
     * country code to the dial-code text shown in each row.
     */
    private static Map<String, String> codes  = new HashMap<>();
    static{
        // Keys must match rateInfo.getCountryCode() exactly, case included, because the lookup is a plain get.
        // Values are display text: some carry an area suffix such as "+1-268", and a few join two
        // codes with "and".
        codes.put("AF", "+93");
        codes.put("AL", "+355");
        codes.put("DZ", "+213");
        codes.put("AD", "+376");
        codes.put("AO", "+244");
        codes.put("AG", "+1-268");
        codes.put("AR", "+54");
        codes.put("AM", "+374");
        codes.put("AU", "+61");
        codes.put("AT", "+43");
        codes.put("AZ", "+994");
        codes.put("BS", "+1-242");
        codes.put("BH", "+973");
        codes.put("BD", "+880");
        codes.put("BB", "+1-246");
        codes.put("BY", "+375");
        codes.put("BE", "+32");
        codes.put("BZ", "+501");
        codes.put("BJ", "+229");
        codes.put("BT", "+975");
        codes.put("BO", "+591");
        codes.put("BA", "+387");
        codes.put("BW", "+267");
        codes.put("BR", "+55");
        codes.put("BN", "+673");
        codes.put("BG", "+359");
        codes.put("BF", "+226");
        codes.put("BI", "+257");
        codes.put("KH", "+855");
        codes.put("CM", "+237");
        codes.put("CA", "+1");
        codes.put("CV", "+238");
        codes.put("CF", "+236");
        codes.put("TD", "+235");
        codes.put("CL", "+56");
        codes.put("CN", "+86");
        codes.put("CO", "+57");
        codes.put("KM", "+269");
        codes.put("CD", "+243");
        codes.put("CG", "+242");
        codes.put("CR", "+506");
        codes.put("CI", "+225");
        codes.put("HR", "+385");
        codes.put("CU", "+53");
        codes.put("CY", "+357");
        codes.put("CZ", "+420");
        codes.put("DK", "+45");
        codes.put("DJ", "+253");
        codes.put("DM", "+1-767");
        codes.put("DO", "+1-809and1-829");
        codes.put("EC", "+593");
        codes.put("EG", "+20");
        codes.put("SV", "+503");
        codes.put("GQ", "+240");
        codes.put("ER", "+291");
        codes.put("EE", "+372");
        codes.put("ET", "+251");
        codes.put("FJ", "+679");
        codes.put("FI", "+358");
        codes.put("FR", "+33");
        codes.put("GA", "+241");
        codes.put("GM", "+220");
        codes.put("GE", "+995");
        codes.put("DE", "+49");
        codes.put("GH", "+233");
        codes.put("GR", "+30");
        codes.put("GD", "+1-473");
        codes.put("GT", "+502");
        codes.put("GN", "+224");
        codes.put("GW", "+245");
        codes.put("GY", "+592");
        codes.put("HT", "+509");
        codes.put("HN", "+504");
        codes.put("HU", "+36");
        codes.put("IS", "+354");
        codes.put("IN", "+91");
        codes.put("ID", "+62");
        codes.put("IR", "+98");
        codes.put("IQ", "+964");
        codes.put("IE", "+353");
        codes.put("IL", "+972");
        codes.put("IT", "+39");
        codes.put("JM", "+1-876");
        codes.put("JP", "+81");
        codes.put("JO", "+962");
        // Values need not be unique: several keys share one, as KZ and RU do here.
        codes.put("KZ", "+7");
        codes.put("KE", "+254");
        codes.put("KI", "+686");
        codes.put("KP", "+850");
        codes.put("KR", "+82");
        codes.put("KW", "+965");
        codes.put("KG", "+996");
        codes.put("LA", "+856");
        codes.put("LV", "+371");
        codes.put("LB", "+961");
        codes.put("LS", "+266");
        codes.put("LR", "+231");
        codes.put("LY", "+218");
        codes.put("LI", "+423");
        codes.put("LT", "+370");
        codes.put("LU", "+352");
        codes.put("MK", "+389");
        codes.put("MG", "+261");
        codes.put("MW", "+265");
        codes.put("MY", "+60");
        codes.put("MV", "+960");
        codes.put("ML", "+223");
        codes.put("MT", "+356");
        codes.put("MH", "+692");
        codes.put("MR", "+222");
        codes.put("MU", "+230");
        codes.put("MX", "+52");
        codes.put("FM", "+691");
        codes.put("MD", "+373");
        codes.put("MC", "+377");
        codes.put("MN", "+976");
        codes.put("ME", "+382");
        codes.put("MA", "+212");
        codes.put("MZ", "+258");
        codes.put("MM", "+95");
        codes.put("NA", "+264");
        codes.put("NR", "+674");
        codes.put("NP", "+977");
        codes.put("NL", "+31");
        codes.put("NZ", "+64");
        codes.put("NI", "+505");
        codes.put("NE", "+227");
        codes.put("NG", "+234");
        codes.put("NO", "+47");
        codes.put("OM", "+968");
        codes.put("PK", "+92");
        codes.put("PW", "+680");
        codes.put("PA", "+507");
        codes.put("PG", "+675");
        codes.put("PY", "+595");
        codes.put("PE", "+51");
        codes.put("PH", "+63");
        codes.put("PL", "+48");
        codes.put("PT", "+351");
        codes.put("QA", "+974");
        codes.put("RO", "+40");
        codes.put("RU", "+7");
        codes.put("RW", "+250");
        codes.put("KN", "+1-869");
        codes.put("LC", "+1-758");
        codes.put("VC", "+1-784");
        codes.put("WS", "+685");
        codes.put("SM", "+378");
        codes.put("ST", "+239");
        codes.put("SA", "+966");
        codes.put("SN", "+221");
        codes.put("RS", "+381");
        codes.put("SC", "+248");
        codes.put("SL", "+232");
        codes.put("SG", "+65");
        codes.put("SK", "+421");
        codes.put("SI", "+386");
        codes.put("SB", "+677");
        codes.put("SO", "+252");
        codes.put("ZA", "+27");
        codes.put("ES", "+34");
        codes.put("LK", "+94");
        codes.put("SD", "+249");
        codes.put("SR", "+597");
        codes.put("SZ", "+268");
        codes.put("SE", "+46");
        codes.put("CH", "+41");
        codes.put("SY", "+963");
        codes.put("TJ", "+992");
        codes.put("TZ", "+255");
        codes.put("TH", "+66");
        codes.put("TL", "+670");
        codes.put("TG", "+228");
        codes.put("TO", "+676");
        codes.put("TT", "+1-868");
        codes.put("TN", "+216");
        codes.put("TR", "+90");
        codes.put("TM", "+993");
        codes.put("TV", "+688");
        codes.put("UG", "+256");
        codes.put("UA", "+380");
        codes.put("AE", "+971");
        codes.put("GB", "+44");
        codes.put("US", "+1");
        codes.put("UY", "+598");
        codes.put("UZ", "+998");
        codes.put("VU", "+678");
        codes.put("VA", "+379");
        codes.put("VE", "+58");
        codes.put("VN", "+84");
        codes.put("YE", "+967");
        codes.put("ZM", "+260");
        codes.put("ZW", "+263");
        codes.put("GE", "+995");
        codes.put("TW", "+886");
        // HashMap.put replaces the old value, so for a key listed more than once the last put
        // wins. Repeats with the same value (AZ, CY, MD, GE, SO, GP) change nothing.
        codes.put("AZ", "+994");
        codes.put("CY", "+357");
        codes.put("MD", "+373");
        codes.put("SO", "+252");
        codes.put("GE", "+995");
        codes.put("CX", "+61");
        codes.put("CC", "+61");
        codes.put("NF", "+672");
        codes.put("NC", "+687");
        codes.put("PF", "+689");
        codes.put("YT", "+262");
        codes.put("GP", "+590");
        codes.put("GP", "+590");
        codes.put("PM", "+508");
        codes.put("WF", "+681");
        codes.put("CK", "+682");
        codes.put("NU", "+683");
        codes.put("TK", "+690");
        codes.put("GG", "+44");
        codes.put("IM", "+44");
        codes.put("JE", "+44");
        codes.put("AI", "+1-264");
        codes.put("BM", "+1-441");
        codes.put("IO", "+246");
        codes.put("", "+357");
        codes.put("VG", "+1-284");
        codes.put("KY", "+1-345");
        codes.put("FK", "+500");
        codes.put("GI", "+350");
        codes.put("MS", "+1-664");
        codes.put("SH", "+290");
        codes.put("TC", "+1-649");
        codes.put("MP", "+1-670");
        codes.put("PR", "+1-787and1-939");
        codes.put("AS", "+1-684");
        codes.put("GU", "+1-671");
        codes.put("VI", "+1-340");
        codes.put("HK", "+852");
        codes.put("MO", "+853");
        codes.put("FO", "+298");
        codes.put("GL", "+299");
        codes.put("GF", "+594");
        codes.put("GP", "+590");
        codes.put("MQ", "+596");
        codes.put("RE", "+262");
        // An area suffix can follow codes other than +1 too, as in "+358-18".
        codes.put("AX", "+358-18");
        codes.put("AW", "+297");
        codes.put("AN", "+599");
        codes.put("SJ", "+47");
        codes.put("AC", "+247");
        codes.put("TA", "+290");
        codes.put("CS", "+381");
        codes.put("PS", "+970");
        codes.put("EH", "+212");
    }
    /**
     * Keeps the caller's list itself rather than a copy and maps null to an empty list, so
     * getCount and getView never see null. It does not call notifyDataSetChanged, so the view only
     * refreshes when something else triggers it.
     */
    public void setItems(List<SortModel> items) {
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
    }

    public CountryCodeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they do not follow an item when setItems changes the
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // View-holder reuse: a row is inflated and its child views cached in a tag only when
        // convertView is null, and recycled rows take the cached holder.
        View rowView = null;
        final SortModel itemData = items.get(position);
        CountryViewHolder holder = null;
        if (convertView == null) {
            holder = new CountryViewHolder();
            rowView = LayoutInflater.from(context).inflate(R.layout.layout_rate_info_item, null);
            holder.catalogView = (TextView) rowView.findViewById(R.id.catalog);
            holder.titleView = (TextView) rowView.findViewById(R.id.item_title);
            holder.contentView = (TextView) rowView.findViewById(R.id.item_content);
            holder.content1View = (TextView) rowView.findViewById(R.id.item_content1);
            holder.flagView = (ImageView) rowView.findViewById(R.id.flag);
            holder.codeView = (TextView) rowView.findViewById(R.id.tv_quhao);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (CountryViewHolder) convertView.getTag();
        }

        // section is the character code of the first sort letter, for example 'A' gives 65.
        int section = getSectionForPosition(position);

        // A header shows only on the first row of its group. For sort letters "A","A","B": row 0
        // has section 65 and getPositionForSection(65) is 0, so it shows "A"; row 1 also gets 0,
        // which differs from 1, so its header is hidden; row 2 gets 2 and shows "B".
        if (position == getPositionForSection(section)) {
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(itemData.getSortLetters());
        } else {
            // Hidden explicitly because a recycled row may still carry the header it showed at an
            // earlier position.
            holder.catalogView.setVisibility(View.GONE);
        }

        // The RateInfo supplies the name, code and rate items; getView uses it and its country
        // code without a null check.
        com.m800.sdk.rate.RateInfo rateInfo = items.get(position).getIM800CountryRateInfo();

        if(holder.titleView != null){
            holder.titleView.setText(rateInfo.getCountryName()+" ("+rateInfo.getCountryCode()+")");
        }

        // Flag drawables are found by name, so code "CN" looks up flag_64_cn; getIdentifier
        // returns 0 when no drawable has that name.
        int flagResId = context.getResources().getIdentifier("flag_64_" + rateInfo.getCountryCode().toLowerCase(), "drawable", context.getPackageName());
        holder.flagView.setImageResource(flagResId);
        LogUtils.debug("CallCode" + rateInfo.getCountryCode());
        // The lookup is an exact match, so a country code missing from the table, or differing in
        // case, gives null.
        String callCode = codes.get(rateInfo.getCountryCode());
        LogUtils.debug("看看="+callCode);
        holder.codeView.setText(callCode);
        // Both rate views are cleared first so that a recycled row does not keep an earlier
        // country's rate when this country has no item for that destination.
        holder.contentView.setText("");
        holder.content1View.setText("");
        for (com.m800.sdk.rate.RateItem item : rateInfo.getRateItems()) {
            LogUtils.debug("11111" + item.getDestination());
            String prefixes = "";
            // This local array shadows the static codes map inside the loop.
            String[] codes = item.getPrefixes();
            float rate = item.getRate();
            for (String code : codes) {
                prefixes += code;
            }
            // The destination string picks the view: landRate fills contentView and mobileRate
            // fills content1View, each with the float rate plus a fixed per-minute suffix, so 0.1f
            // becomes "0.1元  /分钟". If two items share a destination the later one wins, and other
            // destinations are ignored.
            if ("landRate".equals(item.getDestination())) {
                holder.contentView.setText(rate+"元  /分钟");
            } else if ("mobileRate".equals(item.getDestination())) {
                    holder.content1View.setText(rate+"元  /分钟");
            }
        }

        return rowView;
    }


    @Override
    public Object[] getSections() {
        // No section label array is provided; only the position and section lookups below are
        // implemented.
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan from the top, so the first matching row wins and each call walks up to the
        // whole list; returns -1 when no row starts with that character.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = items.get(i).getSortLetters();
            // The sort letters are upper-cased before comparing, while getSectionForPosition takes
            // the first character as it is.
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the first character's code unchanged; an empty sort string makes charAt(0)
        // throw.
        return items.get(position).getSortLetters().charAt(0);
    }

    /**
     * Caches one row's child views so getView skips findViewById on recycled rows.
     */
    final static class CountryViewHolder {
        TextView catalogView;
        private TextView titleView;
        private TextView contentView;
        private TextView content1View;
        private TextView codeView;
        private ImageView flagView;

    }
}
