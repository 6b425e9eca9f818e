// Used by the form logic named "Submit: Set Description" (SetDescriptionAction) for projects
// without their own js/<project>.js: each call below (values, target, prefix, suffix, append)
// copies "display: value" lines of the listed fields into the target field on submit.
CopyValuesToField([{"display": "Title", "field": "TITLE"}], "DESCRIPTION", "", "", true);
