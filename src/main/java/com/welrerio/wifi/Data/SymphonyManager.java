/*
 * Gives central access to symphony data. It loads, creates, saves and deletes custom symphony
 * configurations by pairing a master DAO with an item DAO, builds the numbered build-item list
 * from string resources, and returns a fixed list of IC types. It also keeps a process-wide map of
 * effects keyed by id. The map is filled once, on the first call to getEffect or getEffects, using
 * the application context, so callers pass no Context for effects.
 */
package com.welrerio.wifi.Data;

import android.content.Context;

import com.flux.wifi.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyEffect;
import com.welrerio.wifi.Model.SymphonyICTypeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import static com.welrerio.wifi.Model.SymphonyEffect.SymphonyEffectUIType.IType_NoColor;
import static com.welrerio.wifi.Model.SymphonyEffect.SymphonyEffectUIType.UIType_FirstColor_SecondColor;
import static com.welrerio.wifi.Model.SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor;
import static com.welrerio.wifi.Model.SymphonyEffect.SymphonyEffectUIType.UIType_Only_BackgroundColor;
import static com.welrerio.wifi.Model.SymphonyEffect.SymphonyEffectUIType.UIType_Only_ForegroundColor;
import static com.welrerio.wifi.Model.SymphonyEffect.SymphonyEffectUIType.UIType_StartColor_EndColor;

public class SymphonyManager {

    /**
     * Filled by loadEffects with ids 1 to 44; it stays null until the first call to getEffect or
     * getEffects.
     */
    private static HashMap<Integer, SymphonyEffect> effects;

    /**
     * Set only after loadEffects has put every effect into the map.
     */
    private static volatile boolean effectsLoaded;

    /**
     * Returns null when no master row has this uniID. Otherwise a second query, keyed by the
     * master's own uniId, fetches the items, which are attached before returning.
     */
    public static CustomSymphonyMode getSymphonyConfig(Context context, String uniID) {
        CustomSymphonyModeDao masterDao = new CustomSymphonyModeDao(context);
        CustomSymphonyModeItemDao itemDao = new CustomSymphonyModeItemDao(
                context);
        CustomSymphonyMode masterItem = masterDao.findByUniId(uniID);
        if (masterItem == null)
            return null;
        masterItem.setItems(itemDao.findByMasterUniId(masterItem.getUniId()));
        return masterItem;
    }

    /**
     * Builds an unsaved configuration with a random UUID key, the current time and an empty item
     * list. Nothing reaches the database until saveSymphonyConfig is called.
     */
    public static CustomSymphonyMode createSymphonyConfig(String name) {
        CustomSymphonyMode item = new CustomSymphonyMode();
        item.setUniId(UUID.randomUUID().toString());
        item.setItemName(name);
        item.setRecDate(new Date());
        item.setItems(new ArrayList<CustomSymphonyModeItem>());
        return item;
    }

    /**
     * Rebuilds the full build-item list from resources on every call, which costs 300 resource
     * lookups, and scans it in order. index is the item's value, not its position: 100 finds item
     * 1, 399 finds item 300, and any value outside 100 to 399 returns null.
     */
    public static ListValueItem findBuildItem(int index, Context context) {
        ArrayList<ListValueItem> list = SymphonyManager.getBuildItems(context);
        for(ListValueItem item : list) {
            if(item.value == index)
                return item;
        }
        return null;
    }

    /**
     * Triggers loading on first use. An id outside 1 to 44 returns null.
     */
    public static SymphonyEffect getEffect(int effectID) {
        if (!effectsLoaded)
            loadEffects();
        return effects.get(effectID);
    }
    /**
     * Copies the map's values into a new list, so sorting or editing the list leaves the map
     * unchanged, although the effect objects themselves are shared. Subtracting ids sorts in
     * ascending order and cannot overflow for ids 1 to 44.
     */
    public static ArrayList<SymphonyEffect> getEffects() {
        if (!effectsLoaded)
            loadEffects();
        ArrayList<SymphonyEffect> list = new ArrayList<>(effects.values());
        Collections.sort(list, new Comparator<SymphonyEffect>() {
            @Override
            public int compare(SymphonyEffect lhs, SymphonyEffect rhs) {
                return lhs.id - rhs.id;
            }
        });
        return list;
    }

    public static ArrayList<ListValueItem> getBuildItems(Context context) {
        ArrayList<ListValueItem> list = new ArrayList<>();
        // Walks the resource names symphony_SymphonyBuild_1 to symphony_SymphonyBuild_300. For i =
        // 7, the item gets value 106 and the label "7. " followed by that string. If a name is
        // missing, getIdentifier returns 0 and getString throws Resources.NotFoundException.
        for (int i = 1; i <= 300; i++) {
            int id = context.getResources().getIdentifier(
                    "symphony_SymphonyBuild_" + String.valueOf(i), "string",
                    context.getPackageName());
            String text = context.getString(id);
            // build item values start at 100
            list.add(new ListValueItem(i + 99,String.valueOf(i) + ". "
                    + text));
        }
        return list;
    }

    /**
     * Keys the map by the effect's own id field, so a repeated id replaces the earlier effect.
     */
    private static void addEffect(int id, String name,
                                  SymphonyEffect.SymphonyEffectUIType uiType) {
        SymphonyEffect effect = new SymphonyEffect(id, name, uiType);
        effects.put(effect.id, effect);
    }

    /**
     * Saves the master first, then deletes every stored item of this master and saves the current
     * list. Items dropped from the list therefore disappear from the database instead of
     * lingering. item.getItems() must hold the full set, because any stored item missing from it
     * is removed.
     */
    public static void saveSymphonyConfig(CustomSymphonyMode item,
                                          Context context) {
        CustomSymphonyModeDao masterDao = new CustomSymphonyModeDao(context);
        masterDao.save(item);
        CustomSymphonyModeItemDao itemDao = new CustomSymphonyModeItemDao(
                context);
        itemDao.deleteByMasterUniId(item.getUniId());
        itemDao.saveAll(item.getItems());
    }

    /**
     * Builds a new list on each call, so callers may change it freely. The numeric arguments are
     * passed straight to SymphonyICTypeItem.
     */
    public static ArrayList<SymphonyICTypeItem> getICTypes() {
        ArrayList<SymphonyICTypeItem> types = new ArrayList<SymphonyICTypeItem>();
        types.add(new SymphonyICTypeItem(1, "UCS1903", 40, 10, 10, 40, 480));
        types.add(new SymphonyICTypeItem(2, "SM16703", 18, 6, 0, 18, 1600));
        types.add(new SymphonyICTypeItem(3, "WS2811", 40, 10, 10, 40, 1000));
        types.add(new SymphonyICTypeItem(4, "WS2812B", 14, 12, 6, 18, 1000));
        types.add(new SymphonyICTypeItem(5, "SK6812", 12, 12, 6, 900, 1600));
        return types;
    }

    /**
     * Loads all masters, then runs one item query per master, so the cost grows with the number of
     * configurations.
     */
    public static ArrayList<CustomSymphonyMode> getSymphonyConfigs(
            Context context) {
        CustomSymphonyModeDao masterDao = new CustomSymphonyModeDao(context);
        CustomSymphonyModeItemDao itemDao = new CustomSymphonyModeItemDao(
                context);

        ArrayList<CustomSymphonyMode> masters = masterDao.findAll();
        for (CustomSymphonyMode bean : masters) {
            bean.setItems(itemDao.findByMasterUniId(bean.getUniId()));
        }
        return masters;
    }

    /**
     * Removes the master row, then every item row that points at it. The item delete runs even
     * when no master matched.
     */
    public static void deleteSymphonyConfig(Context context,
                                            String uniID) {
        CustomSymphonyModeDao masterDao = new CustomSymphonyModeDao(context);
        CustomSymphonyModeItemDao itemDao = new CustomSymphonyModeItemDao(
                context);
        masterDao.deleteById(uniID);
        itemDao.deleteByMasterUniId(uniID);
    }

    /**
     * Synchronized so that concurrent first callers build the map only once: a caller that saw
     * effectsLoaded as false waits here, and the non-empty check then returns at once. The map is
     * replaced before it is filled, and its strings come from App.getInstance(), so the
     * application instance must exist before the first effect lookup.
     */
    synchronized private static void loadEffects() {
        if (effects != null && effects.size() > 0)
            return;
        Context context = App.getInstance();
        effects = new HashMap<Integer, SymphonyEffect>();
        // Ids 1, 3 and 4 use start and end colors, 2 uses only a foreground color, 5 to 20 use
        // foreground and background, 21 to 26 use first and second colors, 27 and 28 use only a
        // background, and 29 to 44 use no color.
        addEffect(1, context.getString(R.string.symphony_SymphonyEffect1),
                UIType_StartColor_EndColor);
        addEffect(2, context.getString(R.string.symphony_SymphonyEffect2),
                UIType_Only_ForegroundColor);
        addEffect(3, context.getString(R.string.symphony_SymphonyEffect3),
                UIType_StartColor_EndColor);
        addEffect(4, context.getString(R.string.symphony_SymphonyEffect4),
                UIType_StartColor_EndColor);
        addEffect(5, context.getString(R.string.symphony_SymphonyEffect5),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(6, context.getString(R.string.symphony_SymphonyEffect6),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(7, context.getString(R.string.symphony_SymphonyEffect7),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(8, context.getString(R.string.symphony_SymphonyEffect8),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(9, context.getString(R.string.symphony_SymphonyEffect9),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(10, context.getString(R.string.symphony_SymphonyEffect10),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(11, context.getString(R.string.symphony_SymphonyEffect11),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(12, context.getString(R.string.symphony_SymphonyEffect12),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(13, context.getString(R.string.symphony_SymphonyEffect13),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(14, context.getString(R.string.symphony_SymphonyEffect14),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(15, context.getString(R.string.symphony_SymphonyEffect15),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(16, context.getString(R.string.symphony_SymphonyEffect16),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(17, context.getString(R.string.symphony_SymphonyEffect17),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(18, context.getString(R.string.symphony_SymphonyEffect18),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(19, context.getString(R.string.symphony_SymphonyEffect19),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(20, context.getString(R.string.symphony_SymphonyEffect20),
                UIType_ForegroundColor_BackgroundColor);
        addEffect(21, context.getString(R.string.symphony_SymphonyEffect21),
                UIType_FirstColor_SecondColor);
        addEffect(22, context.getString(R.string.symphony_SymphonyEffect22),
                UIType_FirstColor_SecondColor);
        addEffect(23, context.getString(R.string.symphony_SymphonyEffect23),
                UIType_FirstColor_SecondColor);
        addEffect(24, context.getString(R.string.symphony_SymphonyEffect24),
                UIType_FirstColor_SecondColor);
        addEffect(25, context.getString(R.string.symphony_SymphonyEffect25),
                UIType_FirstColor_SecondColor);
        addEffect(26, context.getString(R.string.symphony_SymphonyEffect26),
                UIType_FirstColor_SecondColor);
        addEffect(27, context.getString(R.string.symphony_SymphonyEffect27),
                UIType_Only_BackgroundColor);
        addEffect(28, context.getString(R.string.symphony_SymphonyEffect28),
                UIType_Only_BackgroundColor);
        addEffect(29, context.getString(R.string.symphony_SymphonyEffect29),
                IType_NoColor);
        addEffect(30, context.getString(R.string.symphony_SymphonyEffect30),
                IType_NoColor);
        addEffect(31, context.getString(R.string.symphony_SymphonyEffect31),
                IType_NoColor);
        addEffect(32, context.getString(R.string.symphony_SymphonyEffect32),
                IType_NoColor);
        addEffect(33, context.getString(R.string.symphony_SymphonyEffect33),
                IType_NoColor);
        addEffect(34, context.getString(R.string.symphony_SymphonyEffect34),
                IType_NoColor);
        addEffect(35, context.getString(R.string.symphony_SymphonyEffect35),
                IType_NoColor);
        addEffect(36, context.getString(R.string.symphony_SymphonyEffect36),
                IType_NoColor);
        addEffect(37, context.getString(R.string.symphony_SymphonyEffect37),
                IType_NoColor);
        addEffect(38, context.getString(R.string.symphony_SymphonyEffect38),
                IType_NoColor);
        addEffect(39, context.getString(R.string.symphony_SymphonyEffect39),
                IType_NoColor);
        addEffect(40, context.getString(R.string.symphony_SymphonyEffect40),
                IType_NoColor);
        addEffect(41, context.getString(R.string.symphony_SymphonyEffect41),
                IType_NoColor);
        addEffect(42, context.getString(R.string.symphony_SymphonyEffect42),
                IType_NoColor);
        addEffect(43, context.getString(R.string.symphony_SymphonyEffect43),
                IType_NoColor);
        addEffect(44, context.getString(R.string.symphony_SymphonyEffect44),
                IType_NoColor);
        // Written last, so a true value seen by getEffect or getEffects means all 44 entries are
        // present. Because the field is volatile, this write also makes those entries visible to
        // other threads.
        effectsLoaded = true;
    }

}
