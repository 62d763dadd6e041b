/*
 * toDiaryRecord copies a received diary record into a plain DiaryRecord. It uses a new image
 * array, though the Image elements are shared, and a separate GrowthData; birth_base_day and
 * from_legacy are not carried over.
 */
package obvetra.application.evvolin.backend.model;

public class DiaryRecordResult extends DiaryRecord {

    public DiaryRecord toDiaryRecord() {
        Image[] newImages = null;

        if (images != null) {
            newImages = images.clone();
        }

        GrowthData newGrowthData = null;

        if (growth != null) {
            newGrowthData = new GrowthData(growth);
        }

        return new DiaryRecord(_id, baby_oid, date, shared_scope, desc, newImages, share_type, newGrowthData);
    }
}
