/*
 * Writes a CSV with a header and two equipment rows, runs LoadConductingEquipment.main and reads
 * back the Parquet it writes, checking the column names, the inferred types and the values.
 */
package ca.torrolin.cisri.spark.experiment.switchposition

import ca.torrolin.cisri.spark.TestSupport._
import ca.torrolin.cisri.spark.data.Configuration
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{IntegerType, StringType}
import org.junit.Assert._
import org.junit.Test

class LoadConductingEquipmentTest {

  @Test def importsTheColumnsOfTheHeaderWithTheirTypes(): Unit = {
    writeFile("/vagrant/data/ConductingEquipment.csv",
      "conductingEquipment,type_appareil,nb_point,nb_client,nb_line\nR1 S1,DISJ,1,0,2\nR1 S2,INTER,3,12,1\n")
    LoadConductingEquipment.main(Array())
    val equipment = LoadConductingEquipment.sqlContext.read.parquet(Configuration.EXPERIMENT_PATH + "/ConductingEquipment.parquet")
    // The three count columns must come back as integers, not strings.
    assertEquals(Seq("conductingEquipment" -> StringType, "type_appareil" -> StringType, "nb_point" -> IntegerType,
      "nb_client" -> IntegerType, "nb_line" -> IntegerType), equipment.schema.map(f => f.name -> f.dataType))
    // Compared as a set, so row order is not checked; the space inside R1 S1 must survive.
    assertEquals(Set(Row("R1 S1", "DISJ", 1, 0, 2), Row("R1 S2", "INTER", 3, 12, 1)), equipment.collect().toSet)
  }
}
