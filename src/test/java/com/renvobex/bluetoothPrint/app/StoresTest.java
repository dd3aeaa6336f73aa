/*
 * Checks the goods and weigh record helpers directly on Robolectric's SQLite. It covers add,
 * duplicate refusal, update, remove and filtered queries, plus the equality rule for goods. Each
 * test builds its own helper on the test application's context.
 */
package com.renvobex.bluetoothPrint.app;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.renvobex.bluetoothPrint.app.goods.Goods;
import com.renvobex.bluetoothPrint.app.goods.GoodsCore;
import com.renvobex.bluetoothPrint.app.goods.GoodsHelper;
import com.renvobex.bluetoothPrint.app.record.WeighRecord;
import com.renvobex.bluetoothPrint.app.record.WeighRecordHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The goods and weigh-record stores on Robolectric's real SQLite. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Puts the number in Param0 and the name in Param1, both under the same group.
     */
    static Goods goods(String no, String name, int group) {
        Goods g = new Goods();
        g.Param0 = new GoodsCore(0, no, 0, group);
        g.Param1 = new GoodsCore(0, name, 1, group);
        return g;
    }

    static Goods find(List<Goods> list, String no) {
        for (Goods g : list) if (g.getGoodsNo().equals(no)) return g;
        return null;
    }

    @Test
    public void goodsAddRefuseDuplicateUpdateRemove() {
        GoodsHelper helper = new GoodsHelper(context);
        helper.Init();
        // An empty store returns null, not an empty list.
        assertNull(helper.getAllGoods());
        assertTrue(helper.Add(goods("P001", "苹果", 1)));
        assertTrue(helper.Add(goods("P002", "香蕉", 2)));
        // The same number and name under another group is still refused.
        assertFalse("both values already stored", helper.Add(goods("P001", "苹果", 3)));
        List<Goods> all = helper.getAllGoods();
        assertEquals(2, all.size());

        Goods apple = find(all, "P001");
        // Updates by changing the name's value on the goods read back from the store.
        apple.Param1.Value = "红苹果";
        assertTrue(helper.Update(apple));
        assertEquals("红苹果", find(helper.getAllGoods(), "P001").getGoodsName());

        assertTrue(helper.Remove(find(helper.getAllGoods(), "P002")));
        all = helper.getAllGoods();
        assertEquals(1, all.size());
        assertEquals("P001", all.get(0).getGoodsNo());
    }

    @Test
    public void goodsWithoutANumberEqualOnlyGoodsWithoutOne() {
        // The group is ignored: two goods with no number and the same name are equal, while a
        // goods with no number is not equal to one numbered P001.
        assertFalse(goods(null, "苹果", 1).equals(goods("P001", "苹果", 2)));
        assertTrue(goods(null, "苹果", 1).equals(goods(null, "苹果", 2)));
    }

    static WeighRecord record(String dateTime, String mac, String type) {
        WeighRecord r = new WeighRecord();
        r.DeviceMac = mac;
        r.DateTime = dateTime;
        r.NetWeight = 1.5f;
        r.Unit = "kg";
        r.WeighType = type;
        return r;
    }

    @Test
    public void weighRecordsStoredOncePerDateTimeAndFiltered() {
        WeighRecordHelper helper = new WeighRecordHelper(context);
        // An empty record store also returns null.
        assertNull(helper.getAllWeighRecord());
        assertTrue(helper.Add(record("2024-12-31 23:59:58", "AA", "检重秤")));
        assertTrue(helper.Add(record("2025-01-02 08:00:00", "BB", "计数秤")));
        // A record counts as existing when its DateTime is stored, whatever its MAC and type, so
        // adding it is refused.
        assertTrue(helper.isExist(record("2024-12-31 23:59:58", "CC", "计数秤")));
        assertFalse(helper.Add(record("2024-12-31 23:59:58", "CC", "计数秤")));
        List<WeighRecord> all = helper.getAllWeighRecord();
        assertEquals(2, all.size());
        // Records come back newest first; the fixed-width date format makes text order follow time
        // order.
        assertEquals("newest first", "2025-01-02 08:00:00", all.get(0).DateTime);

        // The where clause and its arguments go into the query as given, and a clause that matches
        // nothing returns null.
        List<WeighRecord> sel = helper.getSelectWeighRecordPlus("DateTime >= ? and WeighType = ?",
                new String[]{"2025-01-01 00:00:00", "计数秤"});
        assertEquals(1, sel.size());
        assertEquals("BB", sel.get(0).DeviceMac);
        assertNull(helper.getSelectWeighRecordPlus("DeviceMac = ?", new String[]{"ZZ"}));
    }
}
