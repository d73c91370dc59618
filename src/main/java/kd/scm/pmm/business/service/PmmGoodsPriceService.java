/*
 * Declares a single contract for adding a batch of goods price history records.
 */
package kd.scm.pmm.business.service;

import java.util.List;

import kd.scm.malcore.domain.GoodsPriceHistoryRecord;

public interface PmmGoodsPriceService {

    void addGoodsPriceHistoryRecords(List<GoodsPriceHistoryRecord> historyRecordList);

}
