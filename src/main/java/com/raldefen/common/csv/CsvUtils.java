package com.raldefen.common.csv;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.sfdc.model.RecordSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CsvUtils {

  private CsvUtils() {
  }

  /**
   * Reads UTF-8 CSV whose first line names the columns; each row becomes a record of its values by
   * column name, and the columns become the set's fields. The stream is closed.
   */
  public static RecordSet readStream(InputStream in) {
    CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build();
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
         CSVParser parser = CSVParser.parse(reader, format)) {
      RecordSet recordSet = new RecordSet();
      parser.getHeaderNames().forEach(recordSet::addField);
      for (CSVRecord row : parser) {
        Record rec = new Record();
        row.toMap().forEach(rec::put);
        recordSet.add(rec);
      }
      return recordSet;
    } catch (IOException e) {
      throw SysEx.handle(e);
    }
  }
}
