/*
 * Writes switch readings and equipment through AnalyzeSwitchPosition's own SQLContext, runs its
 * main and checks the printed tables of changes, per-switch counts and per-type counts.
 */
package ca.torrolin.cisri.spark.experiment.switchposition

import ca.torrolin.cisri.spark.TestSupport._
import ca.torrolin.cisri.spark.data.Configuration
import org.apache.spark.sql.SaveMode
import org.junit.Assert._
import org.junit.Test

class AnalyzeSwitchPositionTest {

  @Test def countsPositionChangesByEquipment(): Unit = {
    val sqlContext = AnalyzeSwitchPosition.sqlContext
    import sqlContext.implicits._
    // S9 has no row in ConductingEquipment
    Seq(("S1", 10, 0, false), ("S1", 20, 1, true), ("S1", 30, 0, true), ("S2", 10, 1, false), ("S2", 20, 0, true),
      ("S9", 10, 0, false), ("S9", 20, 1, true)).toDF("conductingEquipment", "timestamp", "position", "positionChange")
      .write.mode(SaveMode.Overwrite).parquet(Configuration.EXPERIMENT_PATH + "/SwitchPosition.parquet")
    Seq(("S1", "DISJ", 1, 0, 2), ("S2", "INTER", 3, 12, 1)).toDF("conductingEquipment", "type_appareil", "nb_point", "nb_client", "nb_line")
      .write.mode(SaveMode.Overwrite).parquet(Configuration.EXPERIMENT_PATH + "/ConductingEquipment.parquet")
    val out = printed(AnalyzeSwitchPosition.main(Array()))
    // Four of the seven readings are flagged as changes.
    assertTrue(shows(out, true, 4) && shows(out, false, 3))
    // S1 changes at 20 and 30, and S2 and S9 at 20; S9 is still counted although it has no
    // equipment row.
    assertTrue(shows(out, "S1", 2) && shows(out, "S2", 1) && shows(out, "S9", 1))
    // type, switches, positions
    assertTrue(shows(out, null, 1, 2) && shows(out, "DISJ", 1, 3) && shows(out, "INTER", 1, 2))
    // noUsagePoint, multiLine, changes
    assertTrue(shows(out, true, true, 2) && shows(out, false, false, 2))
  }
}
