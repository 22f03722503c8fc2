package ca.torrolin.cisri.spark.experiment.switchposition

import ca.torrolin.cisri.spark.TestSupport._
import ca.torrolin.cisri.spark.data.Configuration
import org.junit.Assert._
import org.junit.Test

class LoadSwitchPositionTest {

  @Test def flagsEachStepOfOneOfTheSameSwitch(): Unit = {
    // switch S1 of R1, out of time order: a first reading, steps of 1, a repeat and a step of 2;
    // switch S1 of R2 between its readings
    writeFile("/vagrant/data/SwitchPosition.csv",
      "R1,S1,50,2\nR1,S1,10,0\nR1,S1,20,1\nR1,S1,30,1\nR1,S1,40,3\nR2,S1,15,1\nR2,S1,25,0\n")
    LoadSwitchPosition.main(Array())
    val flags = LoadSwitchPosition.sqlContext.read.parquet(Configuration.EXPERIMENT_PATH + "/SwitchPosition.parquet")
      .select("conductingEquipment", "timestamp", "positionChange").collect()
      .map(r => (r.getString(0), r.getInt(1), r.getBoolean(2))).sorted.toSeq
    assertEquals(Seq(("R1 S1", 10, false), ("R1 S1", 20, true), ("R1 S1", 30, false), ("R1 S1", 40, false),
      ("R1 S1", 50, true), ("R2 S1", 15, false), ("R2 S1", 25, true)), flags)
  }
}
