/*
 * Keeps an editable PbrModel, loaded from the settings file at start, and shows its two global
 * numbers, its material classes and its block overrides in text fields and two tables. Edits reach
 * the model only when collect runs, which save, export and apply each call first. The client jar
 * comes from a preview path, from the selected profile or from a file chooser, and its block
 * texture names are read on one daemon worker thread and handed back through Platform.runLater.
 * Apply builds the pack on that same worker while the busy flag disables the buttons. refresh must
 * be called when the selected profile changes so the jar follows it.
 */
package pelvitra.manager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.ObjDoubleConsumer;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

import pelvitra.installer.PbrGenerator;
import pelvitra.installer.PbrModel;
import pelvitra.installer.PbrModel.Block;
import pelvitra.installer.PbrModel.Material;
import pelvitra.installer.Profiles.Profile;

/**
 * The PBR section: an editable table of the material classes, the two global numbers, and
 * per-block overrides. Everything is kept in the screen until the user presses Apply, Save or
 * Export.
 */
final class PbrPanel {

  /** A texture-shaped name, checked before an override is accepted. */
  private static final Pattern BLOCK_NAME = Pattern.compile("[a-z0-9_]{1,80}");

  /**
   * Shown in the Class combo in place of PbrModel.BY_NAME, and mapped back to it when the choice
   * is committed.
   */
  private static final String BY_NAME_LABEL = "(by name)";

  // The columns that drive the mod are set apart so they read as the ones that matter.
  private static final String USED_HEADER =
      "-fx-background-color: linear-gradient(to bottom, #f1d873, #e6c75a);"
          + " -fx-border-color: #fff0a5 #8d7120 #8d7120 #fff0a5;";

  /**
   * Set on every cell of a column whose used flag is true, while USED_HEADER styles that column's
   * header.
   */
  private static final String USED_CELL = "-fx-background-color: #f3e08f;";

  /** Numbers as the user reads them: whole numbers without decimals, others with three. */
  private static final StringConverter<Double> NUMBER = new StringConverter<>() {
    @Override
    public String toString(Double value) {
      // Null and NaN show as a blank cell, so an unreadable entry that becomes NaN is displayed as
      // empty text.
      if (value == null || value.isNaN()) return "";
      // Whole values drop the fraction, so 2.0 shows as "2" while 0.25 shows as "0.250".
      if (value.doubleValue() == Math.rint(value.doubleValue())) return String.valueOf(value.longValue());
      // Locale.ROOT keeps '.' as the decimal mark whatever the user's locale, so fromString can
      // parse the text back.
      return String.format(Locale.ROOT, "%.3f", value);
    }

    @Override
    public Double fromString(String text) {
      // Bad or null text becomes NaN instead of throwing, and number's commit check rejects NaN
      // because every comparison with it is false.
      try {
        return Double.valueOf(text.trim());
      } catch (RuntimeException e) {
        return Double.NaN;
      }
    }
  };

  /**
   * Asked again on every use because the chosen instance can change, and it may return null when
   * none is chosen.
   */
  private final Supplier<Profile> selected;
  /**
   * When non-null, this jar is always used and browsing is disabled.
   */
  private final Path previewJar;
  /**
   * A single thread, so jar reads and pack builds run one at a time in the order they were
   * submitted. Daemon, so it never keeps the JVM running.
   */
  private final ExecutorService jobs =
      Executors.newSingleThreadExecutor(
          task -> {
            Thread thread = new Thread(task, "pelvitra-pbr");
            thread.setDaemon(true);
            return thread;
          });
  /**
   * The working values. Table edits write into the row objects the tables hold, and the fields and
   * block rows are copied in by collect.
   */
  private final PbrModel model = PbrModel.defaults();
  private final ScrollPane scroll = new ScrollPane();
  private final VBox body = new VBox(12);
  private final Label jarName = new Label();
  private final Label status = new Label();

  private final TextField multiplier = new TextField();
  private final TextField ceiling = new TextField();
  private final TableView<Material> classes = new TableView<>();
  /**
   * Kept apart from the model so rows can be added, removed and sorted freely; collect hands them
   * to model.setBlocks.
   */
  private final ObservableList<Block> blockRows = FXCollections.observableArrayList();
  private final TableView<Block> blocks = new TableView<>(blockRows);

  private final ComboBox<String> blockPick = new ComboBox<>();
  private final Button browse = new Button("Browse jar…");
  private final Button useInstance = new Button("Use this instance's jar");
  private final Button apply = new Button("Apply to this instance");
  private final Button save = new Button("Save settings");
  private final Button load = new Button("Import…");
  private final Button export = new Button("Export…");
  private final Button resetAll = new Button("Reset all");
  private final Button add = new Button("Add override");
  private final Button remove = new Button("Remove selected");

  /**
   * Empty while no jar has been read, or after a read failed; addOverride then accepts any
   * well-formed name without warning.
   */
  private List<String> blockNames = List.of();
  private Path jar;
  /**
   * Id of the profile the current jar belongs to, "" when none is selected; refresh compares
   * against it to notice a switch.
   */
  private String jarProfile = "";
  /**
   * True while the jar came from the file chooser, which stops refresh from replacing it with the
   * instance's jar.
   */
  private boolean browsed;
  /**
   * True while an apply job runs; updateButtons disables most actions meanwhile.
   */
  private boolean busy;

  PbrPanel(Supplier<Profile> selected, Path previewJar) {
    this.selected = selected;
    this.previewJar = previewJar;
    try {
      // If loading fails, the defaults from the field initializer stay in place.
      model.copyFrom(PbrModel.load(PbrModel.settingsFile()));
      status("Saved settings loaded.");
    } catch (IOException e) {
      status("Saved settings could not be read; showing the defaults. Save to replace them.");
    }
    // The tables and fields must exist before the model is loaded into them, and refresh comes
    // last so a jar is chosen and the buttons match it.
    buildLayout();
    loadModelIntoControls();
    refresh();
  }

  Node node() {
    return scroll;
  }

  void refresh() {
    // A null profile counts as the id "", so switching to no instance is also seen as a change.
    Profile profile = selected.get();
    String profileId = profile == null ? "" : profile.id();
    if (!profileId.equals(jarProfile)) {
      // A different instance: forget a hand-browsed jar and offer this one's again.
      jarProfile = profileId;
      browsed = false;
      jar = null;
    }
    if (previewJar != null) {
      // The preview jar is read only once, while no jar is set yet.
      if (jar == null) useJar(previewJar);
    } else if (!browsed) {
      // The result may be null; useJar and describeJar both handle a null jar.
      Path own = PbrGenerator.clientJarOf(profile);
      // The comparison keeps an unchanged jar from being read again on every refresh.
      if (!Objects.equals(own, jar)) useJar(own);
    }
    describeJar();
    updateButtons();
  }

  private void buildLayout() {
    Label heading = new Label("PELVITRA PBR");
    heading.getStyleClass().add("state-heading");
    Label intro =
        new Label(
            "Values for the pelvitra-pbr resource pack: the material classes, the global"
                + " multipliers, and an override for any block texture. Double-click a number to"
                + " change it.");
    intro.getStyleClass().add("state-description");
    intro.setWrapText(true);
    jarName.getStyleClass().add("state-description");
    jarName.setWrapText(true);
    browse.getStyleClass().add("secondary-button");
    useInstance.getStyleClass().add("secondary-button");
    browse.setOnAction(event -> browseJar());
    useInstance.setOnAction(
        event -> {
          // Clearing browsed lets refresh go back to the selected instance's own jar.
          browsed = false;
          refresh();
        });
    // The spacer takes the free width and pushes the two jar buttons to the right edge.
    HBox jarBar = new HBox(10, label("CLIENT JAR"), jarName, spacer(), useInstance, browse);
    jarBar.setAlignment(Pos.CENTER_LEFT);

    multiplier.setPrefColumnCount(7);
    ceiling.setPrefColumnCount(7);
    HBox globals =
        new HBox(14, label("NORMAL MULTIPLIER"), multiplier, label("SMOOTHNESS CEILING"), ceiling);
    globals.setAlignment(Pos.CENTER_LEFT);
    Label globalsHint =
        new Label(
            "Scales every class's normal strength at once (0.25 = very subtle, 1 = the earlier"
                + " strength).");
    globalsHint.getStyleClass().add("state-description");
    globalsHint.setWrapText(true);

    configureClasses();
    Label classesLabel =
        new Label(
            "MATERIAL CLASSES: yellow columns are read by the mod; variation only shapes the"
                + " pack's smoothness when it is made, porosity is written but not read");
    classesLabel.getStyleClass().add("eyebrow");
    classesLabel.setWrapText(true);

    configureBlocks();
    blockPick.setEditable(true);
    blockPick.setPromptText("Block texture, for example stone_bricks");
    blockPick.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(blockPick, Priority.ALWAYS);
    add.getStyleClass().add("secondary-button");
    add.setOnAction(event -> addOverride());
    HBox addBar = new HBox(10, blockPick, add);
    Label blocksLabel =
        new Label(
            "BLOCK OVERRIDES (a class for one texture, or multipliers on its strengths)");
    blocksLabel.getStyleClass().add("eyebrow");
    blocksLabel.setWrapText(true);
    remove.getStyleClass().add("quiet-button");
    // Only the on-screen list changes; the model keeps the row until the next collect.
    remove.setOnAction(
        event -> {
          Block row = blocks.getSelectionModel().getSelectedItem();
          if (row != null) blockRows.remove(row);
        });
    HBox removeBar = new HBox(10, remove);

    Label notes =
        new Label(
            "Nothing changes in the game by itself. Edits stay in this tab until you press"
                + " Apply pack to this instance, which writes the pelvitra-pbr pack into this"
                + " instance's resourcepacks folder. Save settings only keeps the values on this"
                + " PC.");
    notes.getStyleClass().add("state-description");
    notes.setWrapText(true);
    Label howTo =
        new Label(
            "To use it: in Minecraft, open Options, then Resource Packs, and move pelvitra-pbr to the"
                + " selected column. If the game is already running, press F3 + T to reload"
                + " resources.");
    howTo.getStyleClass().add("state-description");
    howTo.setWrapText(true);
    apply.getStyleClass().add("primary-button");
    // Replaces the text given when the button was created.
    apply.setText("Apply pack to this instance");
    apply.setOnAction(event -> applyPack());
    save.getStyleClass().add("secondary-button");
    save.setOnAction(event -> saveSettings());
    load.getStyleClass().add("secondary-button");
    load.setOnAction(event -> importSettings());
    export.getStyleClass().add("secondary-button");
    export.setOnAction(event -> exportSettings());
    resetAll.getStyleClass().add("quiet-button");
    resetAll.setTooltip(
        new Tooltip(
            "Reset everything to the defaults: every class, both globals and all block overrides."));
    resetAll.setOnAction(event -> resetEverything());
    HBox buttons = new HBox(10, apply, save, load, export);
    buttons.setAlignment(Pos.CENTER_LEFT);
    status.getStyleClass().add("state-description");
    status.setWrapText(true);

    body.getStyleClass().add("installation-panel");
    body.setPadding(new Insets(16));
    // The order of these children is the order shown from top to bottom.
    body.getChildren()
        .addAll(
            heading,
            intro,
            notes,
            howTo,
            buttons,
            status,
            jarBar,
            globals,
            globalsHint,
            classesLabel,
            classes,
            blocksLabel,
            addBar,
            blocks,
            removeBar);
    scroll.setContent(body);
    // Fitting to width with no horizontal bar makes long labels wrap instead of scrolling
    // sideways.
    scroll.setFitToWidth(true);
    scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    scroll.getStyleClass().add("main-scroll");
  }

  private static Label label(String text) {
    Label value = new Label(text);
    value.getStyleClass().add("eyebrow");
    return value;
  }

  private static Region spacer() {
    Region region = new Region();
    HBox.setHgrow(region, Priority.ALWAYS);
    return region;
  }

  private void configureClasses() {
    classes.setPrefHeight(360);
    classes.setEditable(true);
    classes.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    TableColumn<Material, String> name = new TableColumn<>("Class");
    // No cell factory is set here, so the class name cannot be edited even though the table is
    // editable.
    name.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().name));
    name.setPrefWidth(110);
    classes.getColumns().add(name);
    // Each number column gets its range, a whole-number flag and a used flag that highlights it.
    classes
        .getColumns()
        .add(number("Smoothness", row -> row.smooth, (row, value) -> row.smooth = value, 0, 1, false, true));
    classes
        .getColumns()
        .add(number("Variation", row -> row.variation, (row, value) -> row.variation = value, 0, 1, false, false));
    // The int cast loses nothing, because number writes only after checking that the value is
    // whole.
    classes
        .getColumns()
        .add(number("F0 / metal", row -> row.f0, (row, value) -> row.f0 = (int) value, 0, 255, true, true));
    classes
        .getColumns()
        .add(number("Porosity", row -> row.porosity, (row, value) -> row.porosity = (int) value, 0, 64, true, false));
    classes
        .getColumns()
        .add(number("SSS", row -> row.sss, (row, value) -> row.sss = (int) value, 0, 255, true, true));
    classes
        .getColumns()
        .add(number("Normal", row -> row.normal, (row, value) -> row.normal = value, 0, 10, false, true));
    classes
        .getColumns()
        .add(number("AO", row -> row.ao, (row, value) -> row.ao = value, 0, 4, false, true));
    // The header of the reset column holds the Reset all button instead of a title.
    TableColumn<Material, Void> reset = blankResetColumn(this::resetClassRow);
    reset.setGraphic(resetAll);
    reset.setPrefWidth(124);
    reset.setMinWidth(116);
    classes.getColumns().add(reset);
  }

  private <S> TableColumn<S, Double> number(
      String title,
      ToDoubleFunction<S> read,
      ObjDoubleConsumer<S> write,
      double min,
      double max,
      boolean whole,
      boolean used) {
    TableColumn<S, Double> column = new TableColumn<>(title);
    // A fresh property is built from the row field each time, so edits go through onEditCommit and
    // not through this property.
    column.setCellValueFactory(
        features -> new SimpleObjectProperty<>(read.applyAsDouble(features.getValue())));
    column.setCellFactory(
        ignored -> {
          // Each cell edits its text with the shared NUMBER converter.
          TableCell<S, Double> cell = TextFieldTableCell.<S, Double>forTableColumn(NUMBER).call(ignored);
          if (used) cell.setStyle(USED_CELL);
          return cell;
        });
    if (used) column.setStyle(USED_HEADER);
    column.setPrefWidth(92);
    column.setOnEditCommit(
        event -> {
          // A missing value is treated as NaN so that the range check below rejects it.
          double value = event.getNewValue() == null ? Double.NaN : event.getNewValue();
          // For Porosity (0 to 64, whole), 12 is written, while 12.5 and 70 are both rejected with
          // a message.
          if (value >= min && value <= max && (!whole || value == Math.rint(value))) {
            write.accept(event.getRowValue(), value);
          } else {
            status(
                title
                    + " must be "
                    + (whole ? "a whole number " : "a number ")
                    + "from "
                    + NUMBER.toString(min)
                    + " to "
                    + NUMBER.toString(max)
                    + ".");
          }
          // Redrawing puts the field's current value back into the cell, so a rejected entry
          // disappears.
          event.getTableView().refresh();
        });
    return column;
  }

  private void configureBlocks() {
    blocks.setPrefHeight(200);
    blocks.setEditable(true);
    blocks.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

    TableColumn<Block, String> block = new TableColumn<>("Texture");
    // Read-only: the texture name is fixed when the override is added.
    block.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().name));
    block.setPrefWidth(200);

    TableColumn<Block, String> material = new TableColumn<>("Class");
    material.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().material));
    List<String> choices = new ArrayList<>();
    // The by-name choice comes first, ahead of every material class name.
    choices.add(PbrModel.BY_NAME);
    choices.addAll(PbrModel.materialNames());
    material.setCellFactory(
        ComboBoxTableCell.forTableColumn(
            new StringConverter<>() {
              @Override
              public String toString(String value) {
                return value == null || value.isEmpty() ? BY_NAME_LABEL : value;
              }

              @Override
              public String fromString(String value) {
                return value == null || value.equals(BY_NAME_LABEL) ? PbrModel.BY_NAME : value;
              }
            },
            FXCollections.observableArrayList(choices)));
    material.setPrefWidth(150);
    material.setOnEditCommit(
        event -> {
          // Stored without a check because the combo only offers the listed choices.
          event.getRowValue().material = event.getNewValue();
          blocks.refresh();
        });

    TableColumn<Block, Double> normal =
        blockNumber("Normal ×", row -> row.normal, (row, value) -> row.normal = value, 0, 10);
    TableColumn<Block, Double> ao = blockNumber("AO ×", row -> row.ao, (row, value) -> row.ao = value, 0, 4);
    blocks
        .getColumns()
        .addAll(block, material, normal, ao, blankResetColumn(this::resetBlockRow));
  }

  private TableColumn<Block, Double> blockNumber(
      String title,
      ToDoubleFunction<Block> read,
      ObjDoubleConsumer<Block> write,
      double min,
      double max) {
    // Block multiplier columns always accept fractions and are always highlighted.
    return number(title, read, write, min, max, false, true);
  }

  private void loadModelIntoControls() {
    // Replaces every on-screen value, so any unsaved edits are lost.
    multiplier.setText(NUMBER.toString(model.normalScale));
    ceiling.setText(NUMBER.toString(model.cap));
    classes.getItems().setAll(model.materials());
    blockRows.setAll(model.blocks());
    // Rows are kept sorted by texture name, here and again after each add.
    blockRows.sort(Comparator.comparing(row -> row.name));
  }

  /** Transfers everything on screen to the model; an empty string means it is ready to use. */
  private String collect() {
    try {
      // Both globals are parsed on each call, because the text fields are not checked while
      // typing.
      model.normalScale = Double.parseDouble(multiplier.getText().trim());
      model.cap = Double.parseDouble(ceiling.getText().trim());
    } catch (NumberFormatException e) {
      return "The normal multiplier and the smoothness ceiling must be plain numbers.";
    }
    // Pushes the current rows, including any removals, before the model checks itself.
    model.setBlocks(blockRows);
    return model.problem();
  }

  private void addOverride() {
    String name = blockPick.getEditor().getText().trim();
    // Checks run in order: the name's form, then duplicates, then whether the jar has it.
    if (!BLOCK_NAME.matcher(name).matches()) {
      status("Use the texture's name: lowercase letters, digits and underscores.");
      return;
    }
    if (blockRows.stream().anyMatch(row -> row.name.equals(name))) {
      status("That texture already has an override; change it in the table.");
      return;
    }
    // An unknown name still gets its row, only with a warning; when no names were read there is
    // nothing to check against.
    if (!blockNames.isEmpty() && !blockNames.contains(name)) {
      status("No block texture of that name in this client jar; the override is kept but has no effect.");
    } else {
      status("Override added for " + name + ".");
    }
    // A new override starts by name with both multipliers at 1, the same values resetBlockRow
    // sets.
    blockRows.add(new Block(name, PbrModel.BY_NAME, 1, 1));
    blockRows.sort(Comparator.comparing(row -> row.name));
    blockPick.getEditor().clear();
  }

  /** An unlabeled trailing column with a Reset button in each row that hands the row's item to reset. */
  private static <T> TableColumn<T, Void> blankResetColumn(Consumer<T> reset) {
    TableColumn<T, Void> column = new TableColumn<>("");
    column.setSortable(false);
    column.setResizable(false);
    column.setPrefWidth(84);
    column.setStyle("-fx-alignment: CENTER;");
    column.setCellFactory(
        ignored ->
            new TableCell<>() {
              // One button per cell; the table reuses cells for different rows as it scrolls.
              private final Button button = new Button("Reset");

              {
                setAlignment(Pos.CENTER);
                button.getStyleClass().add("quiet-button");
                button.setOnAction(
                    event -> {
                      // The row is looked up at click time because a reused cell may now show a
                      // different item.
                      T row = getTableRow() == null ? null : getTableRow().getItem();
                      if (row != null) reset.accept(row);
                    });
              }

              @Override
              protected void updateItem(Void value, boolean empty) {
                super.updateItem(value, empty);
                // Empty rows below the data show no button.
                setGraphic(empty ? null : button);
              }
            });
    return column;
  }

  private void resetClassRow(Material row) {
    // A fresh default model is built, and the default class with the same name is copied into the
    // row.
    row.copyFrom(PbrModel.defaults().material(row.name));
    classes.refresh();
    status(row.name + " is back to its default values. Save or apply to keep them.");
  }

  private void resetBlockRow(Block row) {
    row.material = PbrModel.BY_NAME;
    row.normal = 1;
    row.ao = 1;
    blocks.refresh();
    status(row.name + " override is back to its default values.");
  }

  private void resetEverything() {
    Alert confirm =
        new Alert(
            Alert.AlertType.CONFIRMATION,
            "Every class value, both global numbers and all block overrides go back to the defaults."
                + " Nothing changes on disk until you save or apply.",
            ButtonType.OK,
            ButtonType.CANCEL);
    confirm.setHeaderText("Reset everything to the defaults?");
    // An owner window and the scene's stylesheets are given to the dialog only when the panel is
    // shown in a scene.
    Window window = scroll.getScene() == null ? null : scroll.getScene().getWindow();
    if (window != null) confirm.initOwner(window);
    if (scroll.getScene() != null)
      confirm.getDialogPane().getStylesheets().addAll(scroll.getScene().getStylesheets());
    // Closing the dialog without a choice gives an empty result, which counts as Cancel.
    if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
    // Only the model and the screen change; nothing is written to disk.
    model.copyFrom(PbrModel.defaults());
    loadModelIntoControls();
    status("Everything is back to the defaults. Save or apply to keep them.");
  }

  private void saveSettings() {
    // Collect first so the saved file matches the screen; an invalid value stops the save.
    String problem = collect();
    if (!problem.isEmpty()) {
      status(problem);
      return;
    }
    try {
      model.save(PbrModel.settingsFile());
      status("Settings saved on this PC. Nothing was applied to the game yet.");
    } catch (IOException e) {
      status("Settings were not saved: " + e.getMessage());
    }
  }

  private void exportSettings() {
    String problem = collect();
    if (!problem.isEmpty()) {
      status(problem);
      return;
    }
    FileChooser chooser = new FileChooser();
    chooser.setTitle("Export Pelvitra PBR settings");
    chooser.setInitialFileName("pelvitra-pbr-settings.json");
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pelvitra PBR settings", "*.json"));
    File file = chooser.showSaveDialog(owner());
    // A cancelled chooser returns null.
    if (file == null) return;
    try {
      model.save(file.toPath());
      status("Exported the settings to the file you chose. Nothing was applied to the game.");
    } catch (IOException e) {
      status("Not exported: " + e.getMessage());
    }
  }

  private void importSettings() {
    FileChooser chooser = new FileChooser();
    chooser.setTitle("Import Pelvitra PBR settings");
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pelvitra PBR settings", "*.json"));
    File file = chooser.showOpenDialog(owner());
    if (file == null) return;
    try {
      // copyFrom runs only after load succeeds, so a failed import leaves the model and the screen
      // as they were. Unsaved edits on screen are replaced.
      model.copyFrom(PbrModel.load(file.toPath()));
      loadModelIntoControls();
      status("Imported. Save or apply to keep the imported values.");
    } catch (IOException e) {
      status("Not imported: " + e.getMessage());
    }
  }

  /** Builds the real pack on a worker thread and writes it into this instance's resourcepacks folder. */
  private void applyPack() {
    String problem = collect();
    if (!problem.isEmpty()) {
      status(problem);
      return;
    }
    Profile profile = selected.get();
    // The jar is captured now, so choosing another jar later does not change the one this job
    // uses.
    Path profileJar = jar;
    if (profile == null || profileJar == null) {
      status("Choose a Fabric instance and its client jar first.");
      return;
    }
    // The worker reads this separate model filled by copyFrom, not the one the tables keep
    // editing.
    PbrModel toInstall = PbrModel.defaults();
    toInstall.copyFrom(model);
    // busy stays set until one of the runLater blocks below clears it on the UI thread.
    busy = true;
    updateButtons();
    status("Making the Pelvitra PBR pack. This takes a few seconds.");
    jobs.submit(
        () -> {
          try {
            // Applying also stores these values as the saved settings.
            toInstall.save(PbrModel.settingsFile());
            // The Result reports how many block textures were written.
            PbrGenerator.Result result = PbrGenerator.install(profile.gameDir(), profileJar, toInstall);
            Platform.runLater(
                () -> {
                  busy = false;
                  updateButtons();
                  status(
                      "Applied: "
                          + result.textures()
                          + " block textures in this instance's resourcepacks folder. Turn on"
                          + " \"pelvitra-pbr\" in Minecraft's Resource Packs, or reload resources.");
                });
          } catch (IOException | RuntimeException e) {
            Platform.runLater(
                () -> {
                  busy = false;
                  updateButtons();
                  status("Not applied: " + e.getMessage());
                });
          }
        });
  }

  /** Points the panel at a client jar and lists its block textures off the UI thread. */
  private void useJar(Path value) {
    // The old names are dropped at once so addOverride never checks against the previous jar.
    jar = value;
    blockNames = List.of();
    blockPick.getItems().clear();
    if (value == null) return;
    // Queued on the same single worker, behind any apply job already running.
    jobs.submit(
        () -> {
          try {
            List<String> names = PbrGenerator.blockNames(value);
            Platform.runLater(
                () -> {
                  if (!value.equals(jar)) return; // A newer jar was chosen while reading this one.
                  blockNames = names;
                  blockPick.getItems().setAll(names);
                  status(names.size() + " block textures found in the client jar.");
                });
          } catch (IOException | RuntimeException e) {
            Platform.runLater(
                () -> {
                  // Errors from a jar that has since been replaced are not shown.
                  if (value.equals(jar)) status("The client jar could not be read: " + e.getMessage());
                });
          }
        });
  }

  private void browseJar() {
    FileChooser chooser = new FileChooser();
    chooser.setTitle("Choose the Minecraft client jar");
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Minecraft client jar", "*.jar"));
    File file = chooser.showOpenDialog(owner());
    if (file == null) return;
    // Set before useJar so the next refresh keeps this jar until the profile changes or Use this
    // instance's jar is pressed.
    browsed = true;
    useJar(file.toPath());
    describeJar();
    updateButtons();
  }

  private void describeJar() {
    Profile profile = selected.get();
    final String text;
    if (previewJar != null) {
      // Preview mode names the jar and never the instance.
      text = jar == null ? "No jar" : jar.getFileName() + " · preview";
    } else if (jar == null) {
      // Without a jar, the text depends on whether an instance is selected.
      text =
          profile == null
              ? "No instance selected. Pick one in the Pelvitra window, or browse to a client jar."
              : "Minecraft "
                  + profile.minecraft()
                  + " is not in this launcher's versions folder. Launch that version once in the"
                  + " official launcher, or browse to its jar.";
    } else if (browsed) {
      text = jar.getFileName() + " · browsed by hand";
    } else {
      text = jar.getFileName() + " · Minecraft " + profile.minecraft() + " of \"" + profile.name() + "\"";
    }
    jarName.setText(text);
  }

  private Window owner() {
    // Null when the panel is not in a scene; the chooser then opens without an owner.
    return scroll.getScene() == null ? null : scroll.getScene().getWindow();
  }

  private void updateButtons() {
    // Apply needs an idle panel, a jar and a selected instance; the other actions only need the
    // panel to be idle.
    boolean ready = !busy && jar != null && selected.get() != null;
    apply.setDisable(!ready);
    save.setDisable(busy);
    load.setDisable(busy);
    export.setDisable(busy);
    resetAll.setDisable(busy);
    add.setDisable(busy);
    remove.setDisable(busy);
    browse.setDisable(busy || previewJar != null);
    // This button is active only while a hand-browsed jar is in use, outside preview mode.
    useInstance.setDisable(busy || previewJar != null || !browsed);
  }

  private void status(String text) {
    status.setText(text);
  }
}
