/*
 * Converts the conducting-equipment CSV into Parquet under the experiment path, where
 * AnalyzeSwitchPosition joins it by its conductingEquipment column.
 */
package ca.torrolin.cisri.spark.experiment.switchposition

import org.apache.spark.sql.SaveMode
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.hive.HiveContext
import ca.torrolin.cisri.spark.data.{Configuration => DataConfiguration}

/**
	* Import of ConductingEquipment.
	*/
object LoadConductingEquipment {
	val sc = new SparkContext(new SparkConf().setAppName("Sandbox"))
	val sqlContext = new HiveContext(sc)

	def main(args: Array[String]) {
    	// The header row supplies the column names the analysis queries use. inferSchema costs an
    	// extra pass over the file to guess the types.
    	val conductingEquipment = sqlContext.read.format("com.databricks.spark.csv")
    		.option("header", "true")
    		.option("inferSchema", "true")
    		.load("file:///vagrant/data/ConductingEquipment.csv")
    	// Overwrite replaces any earlier output.
    	conductingEquipment.write.mode(SaveMode.Overwrite).parquet(s"${DataConfiguration.EXPERIMENT_PATH}/ConductingEquipment.parquet")
	}
}
